/*
 * Fills the radio's track info fields for one AudioItem from a lookup result, blanking artist,
 * album and year when the result is null. It then removes dialog 3 and shows dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192115$16 implements TrackInfoListener
{
    final Radio192115 radio;
    final AudioItem item;
    
    Radio192115$16(Radio192115 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        Radio192115.access$5000(radio);
        radio.trackInfoTitle = item.title;
        
        if (trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        
        // The Shoutcast text is always cleared, and the description always comes from the item
        // rather than from the lookup.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        
        Radio192115.access$4800(radio);
        
        radio.showingTrackInfo = true;
        Radio192115.access$5200(radio);
        radio.showDialog(2);
    }
}
