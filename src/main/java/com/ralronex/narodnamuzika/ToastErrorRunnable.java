/*
 * When run, removes dialog 3 from the held Radio192087 and shows the unable_to_get_track_info
 * string as a long Toast.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class ToastErrorRunnable implements Runnable {

    final Radio192087 radio;

    ToastErrorRunnable(final Radio192087 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
