/*
 * Removes dialog 3 from Radio192142 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192142$18 implements Runnable {
    private final Radio192142 radio;

    Radio192142$18(Radio192142 r) {
        radio = r;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
