/*
 * Closes the owner's track-info-task dialog and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

	final class Radio192151$18
		implements Runnable
	{

		@Override
		public final void run()
		{
			// 3: the "track info task running" dialog
			owner.removeDialog(3);
			Toast.makeText(owner, R.string.unable_to_get_track_info, 
						   Toast.LENGTH_LONG).show();
		}
		
		final Radio192151 owner;

		Radio192151$18(final Radio192151 paramRadio192151)
		{
			owner = paramRadio192151;
		}
	}
