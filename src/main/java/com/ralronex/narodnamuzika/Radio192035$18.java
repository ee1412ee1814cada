/*
 * Closes dialog 3 and shows a long toast saying the track info could not be retrieved.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192035$18 implements Runnable
{
	final Radio192035 owner;

	Radio192035$18(Radio192035 radio)
	{
		owner = radio;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
