/*
 * Runnable that closes dialog 3 and shows a toast with the unable_to_get_track_info string.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192145$18 implements Runnable {
    final Radio192145 radio;

    Radio192145$18(Radio192145 radio192145) {
        this.radio = radio192145;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
