/*
 * A Runnable that removes the radio's dialog 3, then shows a toast with the
 * unable_to_get_track_info string.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class TrackInfoErrorRunnable
	implements Runnable
{
	final Radio192027 radio;

	TrackInfoErrorRunnable(Radio192027 radio)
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
