/*
 * Shows the track-info dialog for one audio item once a TrackInfo lookup answers, taking title and
 * description from the item and artist, album and year from the info before filling the views and
 * opening the dialog.
 */
package com.ralronex.narodnamuzika;

final class Radio192208$16
implements TrackInfoListener
{
	final AudioItem audioItem;

    Radio192208$16(Radio192208 radio, AudioItem audioitem)
    {
    	super();
    	this.radio = radio;
    	audioItem = audioitem;
    }

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		radio.removeDialog(3);
		radio.suspendStatusUpdates();
		radio.trackInfoTitle = audioItem.title;
		// A null info blanks artist, album and year rather than keep earlier values.
		if (info!=null)
		{
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;
		radio.setTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
    private final Radio192208 radio;
}
