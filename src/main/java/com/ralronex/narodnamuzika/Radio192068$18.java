/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192068$18 implements Runnable {
    final Radio192068 radio;

    Radio192068$18(Radio192068 radio) {
        super();

        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);

        Toast.makeText(radio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
