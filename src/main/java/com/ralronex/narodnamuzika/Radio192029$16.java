/*
 * Track-info callback for a single AudioItem. It removes dialog 3 and cancels the pending timeout.
 * It then fills the outer's track-info fields from the item's title and description and from the
 * result's artist, album and year, using empty strings when the result is null. Finally it
 * refreshes the text, clears the request and shows dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192029$16 implements TrackInfoListener
{
	final Radio192029 outer;
	final AudioItem item;

	Radio192029$16(Radio192029 outer, AudioItem paramAudioItem)
	{
	this.outer = outer;
    item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo)
    {
        outer.removeDialog(3);
        outer.cancelTrackInfoTimeout();
        outer.trackInfoTitle = item.title;
        if (paramTrackInfo != null)
        {
        		outer.trackInfoArtist = paramTrackInfo.artist;
        		outer.trackInfoAlbum = paramTrackInfo.album;
        		outer.trackInfoYear = paramTrackInfo.year;
        } else
        {
        	outer.trackInfoArtist = "";
        	outer.trackInfoAlbum = "";
        	outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoText();
        outer.showingTrackInfo = true;
        outer.clearTrackInfoRequest();
        outer.showDialog(2);
    }
}
