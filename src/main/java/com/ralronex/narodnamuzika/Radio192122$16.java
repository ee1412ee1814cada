/*
 * When track info arrives, fills the radio's track-info fields and then shows dialog 2 in place of
 * dialog 3.
 */
package com.ralronex.narodnamuzika;

final class Radio192122$16 implements TrackInfoListener
{

    @Override
    public final void onInfoLoaded(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        Radio192122.access$5000(radio);
        radio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings
        // so values from an earlier track are not kept.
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
        // The Shoutcast field is always cleared; title and description always come from the
        // captured item.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio192122.access$4800(radio);
        radio.showingTrackInfo = true;
        Radio192122.access$5200(radio);
        radio.showDialog(2);
    }

    Radio192122$16(Radio192122 radio192122, AudioItem audioitem)
    {
        radio = radio192122;
        item = audioitem;
    }

    final Radio192122 radio;
    final AudioItem item;
}
