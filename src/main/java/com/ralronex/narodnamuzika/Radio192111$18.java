package com.ralronex.narodnamuzika;

import android.widget.Toast;

/**
 * Reports a failure to retrieve the full track info
 */
 final class Radio192111$18 implements Runnable {
    final Radio192111 radio;

     Radio192111$18(final Radio192111 radio) {
    this.radio = radio;
}

@Override
     public final void run() {
    // Dialog 3 is removed before the toast so it does not stay on screen after the failure.
    radio.removeDialog(3);

    Toast.makeText(radio, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
}
}
