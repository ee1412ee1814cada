/*
 * Fills the radio's track-info fields when details arrive for one AudioItem, then removes dialog 3
 * and shows dialog 2. Title and description always come from the item. Artist, album and year come
 * from trackinfo, or are set to empty strings when it is null. The shoutcast field is always
 * cleared.
 */
package com.ralronex.narodnamuzika;

final class Radio192061$16 implements TrackInfoListener
{
    final Radio192061 radio;
    final AudioItem item;
    Radio192061$16(Radio192061 radio, AudioItem item)
    {
    	this.radio = radio;
    	this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        Radio192061.access$5000(radio);
        radio.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio192061.access$4800(radio);
        radio.showingTrackInfo = true;
        Radio192061.access$5200(radio);
        radio.showDialog(2);
    }
}
