/*
 * Closes dialog 3 and shows the unable_to_get_track_info message as a long toast, since duration 1
 * is LENGTH_LONG.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192131$18 implements Runnable {
    final Radio192131 radio;

    Radio192131$18(Radio192131 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
