/*
 * Removes dialog 3 from the Radio192104 activity and shows a long toast saying the track info
 * could not be fetched.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192104TrackInfoErrorRunnable implements Runnable {
    final Radio192104 radio;

    Radio192104TrackInfoErrorRunnable(Radio192104 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
