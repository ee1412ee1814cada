/*
 * Removes dialog 3 and shows a long toast (1 is Toast.LENGTH_LONG) saying track info could not be
 * obtained.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192113$18 implements Runnable {

    final Radio192113 radio;

    Radio192113$18(Radio192113 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
