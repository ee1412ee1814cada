/*
 * Closes the progress dialog and shows a long toast saying the track information could not be
 * retrieved.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192212ErrorToastTask implements Runnable {
			final Radio192212 radio;
			
			Radio192212ErrorToastTask(final Radio192212 radio){this.radio=radio;}
			
			@Override
			public final void run() {
				// dialog 3: progress
				radio.removeDialog(3);
				Toast.makeText(radio,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
			}
		}
