/*
 * Once the track info lookup for one item finishes, closes the progress dialog and opens the track
 * info dialog, filling the radio's track fields from the result and from the item's title and
 * description.
 */
package com.ralronex.narodnamuzika;

final class Radio192134$16
    implements TrackInfoCallback
{

    Radio192134$16(Radio192134 radio192134, AudioItem audioitem )
    {
        radio = radio192134;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo track)
    {
    	// 3: track info progress dialog, 2: track info dialog
    	radio.removeDialog(3);
    	radio.clearTrackInfo();
    	radio.trackInfoTitle = item.title;
    	// A null result still opens the dialog, with artist, album and year blank.
    	if (track != null) {
	        radio.trackInfoArtist = track.artist;
	        radio.trackInfoAlbum = track.album;
	        radio.trackInfoYear = track.year;
    	}
    	else {
    		radio.trackInfoArtist = "";
    		radio.trackInfoAlbum = "";
    		radio.trackInfoYear = "";
    	}
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
    	// All fields are set before the views are updated and the dialog is shown, so the dialog
    	// shows this item's data.
    	radio.updateTrackInfoViews();
    	radio.showingTrackInfo = true;
    	radio.prepareTrackInfoDisplay();
        radio.showDialog(2);

        
    }

    final Radio192134 radio;
    final AudioItem item;
}
