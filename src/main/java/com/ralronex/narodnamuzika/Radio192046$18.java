/*
 * Removes dialog 3 from a Radio192046 and shows a toast saying track info could not be fetched;
 * duration 1 is Toast.LENGTH_LONG.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192046$18 implements Runnable {
    final  Radio192046 radio;

    Radio192046$18(Radio192046 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();

    }
}
