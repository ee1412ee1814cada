/*
 * Runnable that closes dialog 3 on the given radio activity and shows a long toast saying the
 * track info could not be obtained.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable 
{
	final Radio192211 radio;

	TrackInfoErrorRunnable(Radio192211 radio) 
	{
		this.radio = radio;
    }

	@Override
	public final void run() 
	{
	    radio.removeDialog(3);
	    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
	            .show();
    }
}
