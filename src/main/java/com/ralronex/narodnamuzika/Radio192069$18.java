/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192069$18 implements Runnable
{
	final Radio192069 radio;

	Radio192069$18(Radio192069 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
	}
}
