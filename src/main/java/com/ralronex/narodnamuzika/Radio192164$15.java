/*
 * Receives StreamInfoTask results for one AudioItem: a result is passed to the radio's
 * showTrackInfo together with that item, and some errors store their text on the radio.
 */
package com.ralronex.narodnamuzika;

	final class Radio192164$15 implements StreamInfoTask.TrackListener {
		final Radio192164 radio;
		final AudioItem item;
		
		Radio192164$15(Radio192164 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void onResult(TrackResult t) {
			radio.showTrackInfo(item, t);
		}
	
		@Override
		public final void onError(String error, int attempts) {
			// Only attempt values -1 and -3 keep the error string in lastBadHtml; any other value
			// is ignored.
			switch(attempts) {
			case -1:
			case -3:
				radio.lastBadHtml = error;
				break;
			}
		}
	}
