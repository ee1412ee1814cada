/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

// Inner class: Radio192119$18
final class Radio192119$18
        implements Runnable {

    final Radio192119 radio;

    Radio192119$18(Radio192119 activity) {
        radio = activity;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
