/*
 * Removes the dialog with id 3 and shows a long toast saying that track info could not be
 * obtained.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192153$18 implements Runnable {

	private final Radio192153 radio;

	Radio192153$18(final Radio192153 radio) {
		super();
		this.radio = radio;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
