/*
 * Fills the radio's track-info fields when track info arrives. Title and description come from the
 * item, while artist, album and year come from the info, or are blank when it is null. Shoutcast
 * is always blank. It then calls access$4800, sets showingTrackInfo, calls access$5200 and shows
 * dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192110$16
  implements TrackInfoListener
{
    
    final Radio192110 radio;
    final AudioItem item;
    
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        Radio192110.access$5000(radio);
        radio.trackInfoTitle = item.title;
        if (trackinfo != null)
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
        Radio192110.access$4800(radio);
        radio.showingTrackInfo = true;
        Radio192110.access$5200(radio);
        radio.showDialog(2);
    }

    Radio192110$16(Radio192110 radio, AudioItem audioitem)
    {
        this.radio = radio;
        item = audioitem;
    }
}
