/*
 * Closes dialog 3 and shows the unable-to-get-track-info message; the 1 is Toast.LENGTH_LONG.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192072$18 implements Runnable {
    final Radio192072 radio;

    Radio192072$18(final Radio192072 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
