/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
    private final Radio192188 radio;

    TrackInfoErrorToast(Radio192188 context) {
	this.radio = context;
    }

    @Override
    public final void run() {
	radio.removeDialog(3);
	Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
