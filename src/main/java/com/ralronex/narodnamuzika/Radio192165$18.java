/*
 * Closes dialog 3 and shows a toast saying the track info could not be fetched.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192165$18
	implements Runnable
{
	Radio192165$18(Radio192165 owner1) {
		super();
		outer = owner1;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}

	private final Radio192165 outer;
}
