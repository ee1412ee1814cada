/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a toast, where duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192093$18 implements Runnable {
    final Radio192093 radio;

    Radio192093$18(final Radio192093 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
