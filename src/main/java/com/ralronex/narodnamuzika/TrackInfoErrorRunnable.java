/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Radio192026 radio;

	TrackInfoErrorRunnable(final Radio192026 p_radio)
	{
		radio = p_radio;
	}

	@Override
	public final void run()
	{
		final Radio192026 radio = this.radio;
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		return;
	}
}
