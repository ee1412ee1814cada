/*
 * Removes dialog 3 on the radio and shows a long toast saying track info could not be loaded.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
    final Radio192199 radio;

    UnableToGetTrackInfoRunnable(Radio192199 r) {
        radio = r;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
