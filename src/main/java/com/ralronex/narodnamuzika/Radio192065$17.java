/*
 * Shows the track-info dialog with only the item's title and description. It first removes dialog
 * 3 and stops the refresh indicator, then blanks artist, album, year and Shoutcast fields.
 */
package com.ralronex.narodnamuzika;

final class Radio192065$17 implements Runnable {
	final  Radio192065 this$0;
	
	Radio192065$17(Radio192065 radio192065, AudioItem audioitem) {
        this$0 = radio192065;
        val$item = audioitem;
    }

    @Override
    public final void run() {
    	this$0.removeDialog(3);
    	this$0.hideRefreshAction();
    	this$0.stopRefreshAnimation();
    	this$0.trackInfoTitle = val$item.title;
    	this$0.trackInfoArtist = "";
    	this$0.trackInfoAlbum = "";
    	this$0.trackInfoYear = "";
    	this$0.trackInfoShoutcast = "";
    	this$0.trackInfoDescription = val$item.description;
    	this$0.refreshTrackInfoViews();
    	this$0.showingTrackInfo = true;
    	this$0.showDialog(2);
    }

    private final AudioItem val$item;

}
