/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192091$18
	implements java.lang.Runnable
{
	final Radio192091 radio;
	
	Radio192091$18( Radio192091 _radio )
	{
		radio = _radio;
	}
	@Override
	public final void run()
	{
		radio.removeDialog( 3 );
		Toast.makeText( radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG )
			.show();
	}
}
