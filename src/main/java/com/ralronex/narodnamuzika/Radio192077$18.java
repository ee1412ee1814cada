/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be got.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192077$18 implements Runnable {
	final Radio192077 radio;

    Radio192077$18(Radio192077 trackInfoTitle) {
		this.radio = trackInfoTitle;
	}

	@Override
    public final void run() {
		this.radio.removeDialog(3);

		Toast.makeText(this.radio, R.string.unable_to_get_track_info,
				       Toast.LENGTH_LONG).show();
    }
}
