/*
 * Closes dialog 3 and tells the user, by a Toast, that track info could not be fetched.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192058$18
	implements Runnable
{

	final Radio192058 this$0;

	Radio192058$18(Radio192058 radio192058)
	{
		this$0 = radio192058;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// The literal 1 equals Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
