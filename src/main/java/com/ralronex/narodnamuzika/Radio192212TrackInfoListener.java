/*
 * Shows fetched info for one item in the activity's track-info dialog (dialog 2) in place of the
 * progress dialog; artist, album and year come from the result, while title and description come
 * from the item.
 */
package com.ralronex.narodnamuzika;

final class Radio192212TrackInfoListener implements TrackInfoListener {
			final Radio192212 radio;
			final AudioItem item;
			
			Radio192212TrackInfoListener(final Radio192212 radio,final AudioItem item){
				this.radio=radio;
				this.item=item;
			}
				
			@Override
			public final void onTrackInfo(final TrackInfo info3) {
				// dialog 3: progress, dialog 2: track info
				radio.removeDialog(3);
				radio.stopProgressTask();
				radio.trackInfoTitle=item.title;
				// A null result still opens the dialog, with those three fields blank.
				if(info3!=null) {
					radio.trackInfoArtist=info3.artist;
					radio.trackInfoAlbum=info3.album;
					radio.trackInfoYear=info3.year;
				} else {
					radio.trackInfoArtist="";
					radio.trackInfoAlbum="";
					radio.trackInfoYear="";
				}
				// The Shoutcast field is cleared whatever the result.
				radio.trackInfoShoutcast="";
				radio.trackInfoDescription=item.description;
				radio.prepareTrackInfoTask3();
				radio.showingTrackInfo=true;
				radio.dismissAlternatives();
				radio.showDialog(2);
			}
		};
