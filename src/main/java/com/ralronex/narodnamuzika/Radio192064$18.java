/*
 * Removes dialog 3 and shows a toast saying that track info could not be fetched.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192064$18 implements Runnable {

	final Radio192064 this$0;

	Radio192064$18(Radio192064 radio) {
		this.this$0 = radio;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1)
				.show();
	}
}
