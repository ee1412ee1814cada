/*
 * Runs the same track-info display steps as the TrackInfo listener's null case, using only the
 * audio item's title and description and leaving artist, album, year and shoutcast blank.
 */
package com.ralronex.narodnamuzika;

final class Radio192208$17
implements Runnable
{
	final AudioItem audioItem;

    Radio192208$17(Radio192208 radio, AudioItem audioitem)
    {
    	super();
    	this.radio = radio;
    	audioItem = audioitem;
    }

    public final void run()
    {
		radio.removeDialog(3);
		radio.suspendStatusUpdates();
		radio.trackInfoTitle = audioItem.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;
		radio.setTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);

    }

 private final Radio192208 radio;
}
