/*
 * Passes a fetched result for one item to the activity's showTrackInfo; on error it stores the
 * page in lastHtml only for the two listed codes, and any other code leaves the earlier lastHtml
 * in place.
 */
package com.ralronex.narodnamuzika;

final class Radio192212TrackListener implements TrackInfoFetcher.ResultListener {
			final Radio192212 radio;
			final AudioItem item;
			
			Radio192212TrackListener(final Radio192212 radio,final AudioItem item){
				this.radio=radio;
				this.item=item;
			}
			
			@Override
			public final void onResult(final TrackResult result) {
				radio.showTrackInfo(item,result);
			}
			
			@Override
			public final void onError(String html, int error) {
				// Only these error codes keep the received page
				switch(error) {
					case -3:
					case -1:
						radio.lastHtml=html;
						break;
				}
			}
		};
