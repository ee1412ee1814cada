/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

/**
 * Error message when unable to load track info.
 *
 */
final class TrackInfoErrorToast
implements Runnable {
    final Radio192167 radio;

    TrackInfoErrorToast(Radio192167 ctx) {
        radio = ctx;
    }
    
    public void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
}
