/*
 * Removes dialog 3 and tells the user that track info could not be fetched.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192094$18
	implements Runnable
{
	Radio192094$18( Radio192094 radio192094 )
	{
		super();
		radio = radio192094;
	}

	@Override
	public final void run()
	{
		radio.removeDialog( 3 );
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText( radio, R.string.unable_to_get_track_info, 1 ).show();
	}

	final Radio192094 radio;
}
