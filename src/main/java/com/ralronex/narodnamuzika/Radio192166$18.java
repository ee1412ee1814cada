/*
 * Runnable that removes dialog 3 from the Radio192166 instance and instead shows a long toast with
 * the unable_to_get_track_info string.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

	final class Radio192166$18 implements Runnable {
		final Radio192166 radio;

		Radio192166$18(Radio192166 target)
		{
			radio = target;
		}

		@Override
		public final void run()
		{
			radio.removeDialog(3);
			Toast t;
			t = Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
			t.show();
		}
	}
