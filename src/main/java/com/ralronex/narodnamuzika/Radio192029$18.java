/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192029$18 implements Runnable
{
	final Radio192029 outer;

	Radio192029$18(Radio192029 radio)
	{
    	outer = radio;
	}

	@Override
	public final void run()
	{
    	outer.removeDialog(3);
    	Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
