/*
 * Dismisses dialog 3 and shows the unable_to_get_track_info message in a toast.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192230$18
	implements Runnable
{
	final Radio192230 outer;
	
	Radio192230$18(Radio192230 radio)
	{
		outer = radio;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
