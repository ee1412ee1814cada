/*
 * Fills the radio's track-info fields from a TrackInfo lookup for one captured AudioItem, sets
 * showingTrackInfo and then opens dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192074$16 implements TrackInfoListener
{
    final Radio192074 radio;
    final AudioItem val$item;
	
	Radio192074$16(Radio192074 radio1, AudioItem audioitem)
    {
    	radio = radio1;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        radio.removeDialog(3);
        Radio192074.access$5000(radio);
        radio.trackInfoTitle = val$item.title;
        // A null info still opens the dialog, with artist, album and year set to empty strings so
        // no earlier values remain.
        if(info != null)
        {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        // Title and description always come from the item, not from info.
        radio.trackInfoDescription = val$item.description;
        Radio192074.access$4800(radio);
        radio.showingTrackInfo = true;
        Radio192074.access$5200(radio);
        radio.showDialog(2);
    }
}
