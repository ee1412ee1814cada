/*
 * Replaces the progress dialog with the track-info dialog (dialog 2), filling the activity's
 * fields only from the item's title and description and clearing artist, album, year and Shoutcast
 * before showing it.
 */
package com.ralronex.narodnamuzika;

final class Radio192212ShowTrackInfoTask implements Runnable {
			final Radio192212 radio;
			final AudioItem item;
			
			Radio192212ShowTrackInfoTask(final Radio192212 radio,final AudioItem item){
				this.radio=radio;
				this.item=item;
			}

			@Override
			public final void run() {
				// dialog 3: progress, dialog 2: track info
				radio.removeDialog(3);
				radio.stopProgressTask();
				radio.dismissAlternatives();
				radio.trackInfoTitle=item.title;
				radio.trackInfoArtist="";
				radio.trackInfoAlbum="";
				radio.trackInfoYear="";
				radio.trackInfoShoutcast="";
				radio.trackInfoDescription=item.description;
				radio.prepareTrackInfoTask3();
				radio.showingTrackInfo=true;
				radio.showDialog(2);
			}
		};
