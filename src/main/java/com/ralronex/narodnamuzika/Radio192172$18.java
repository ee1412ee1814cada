/*
 * Closes dialog 3 on the Radio192172 activity and shows a long toast saying that track info could
 * not be fetched.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192172$18 implements Runnable
{
	final Radio192172 this$0;

	Radio192172$18(final Radio192172 paramRadio192172)
	{
		this.this$0 = paramRadio192172;
	}

	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
