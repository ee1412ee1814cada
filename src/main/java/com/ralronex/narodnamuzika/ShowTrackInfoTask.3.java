/*
 * A Runnable that shows dialog 2 using only the item's title and description: it removes dialog 3,
 * calls doPause, blanks the remaining info fields and prepares the dialog before showing it.
 */
package com.ralronex.narodnamuzika;

final class ShowTrackInfoTask implements Runnable {

	final Radio192136 radio;
	final AudioItem item;
	
	ShowTrackInfoTask(Radio192136 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
    	radio.removeDialog(3);
    	radio.hideCurrentTrackInfo();
    	radio.doPause();
    	radio.trackInfoTitle = item.title;
    	radio.trackInfoArtist = "";
    	radio.trackInfoAlbum = "";
    	radio.trackInfoYear = "";
    	radio.trackInfoShoutcast = "";
    	radio.trackInfoDescription = item.description;
    	radio.prepareTrackInfoDialog();
    	radio.showingTrackInfo = true;
    	radio.showDialog(2);
	}
}
