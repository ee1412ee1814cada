/*
 * Closes dialog 3 on the given Radio192171 and shows a toast saying the track info could not be
 * fetched.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192171$18 implements Runnable {
    final Radio192171 radio;

    Radio192171$18(Radio192171 paramRadio192171) {
        this.radio = paramRadio192171;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
