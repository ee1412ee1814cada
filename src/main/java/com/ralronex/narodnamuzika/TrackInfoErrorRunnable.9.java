/*
 * Closes the owner's retrieving dialog and shows a long toast reporting that track info could not
 * be retrieved.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class TrackInfoErrorRunnable
	implements Runnable
{
	final Radio192190 owner;
	
	TrackInfoErrorRunnable(final Radio192190 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		// Dialog 3: retrieving track info
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
