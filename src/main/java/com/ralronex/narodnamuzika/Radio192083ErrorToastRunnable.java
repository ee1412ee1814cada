/*
 * Posted to the activity's handler when a track-info lookup fails: it removes dialog 3 and shows a
 * long toast saying track info is unavailable.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192083ErrorToastRunnable implements Runnable {
    final Radio192083 radio;

    Radio192083ErrorToastRunnable(Radio192083 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
