/*
 * Runnable that removes dialog 3 from Radio192047 and shows a long toast saying track information
 * could not be fetched.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Radio192047 radio;
    TrackInfoErrorTask(Radio192047 r) {
        radio = r;
    }
    
    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();        
    }
}
