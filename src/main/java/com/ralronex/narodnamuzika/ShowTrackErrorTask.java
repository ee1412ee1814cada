/*
 * A Runnable that removes dialog 3 and shows a long toast saying track information could not be
 * retrieved.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class ShowTrackErrorTask implements Runnable {
	
	final Radio192136 radio;
	
	ShowTrackErrorTask(Radio192136 radio) {
		this.radio = radio;
	}
	
	@Override
    public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
