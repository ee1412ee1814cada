/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192050$18 implements Runnable
{
	final Radio192050 owner;
	
	Radio192050$18(Radio192050 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
