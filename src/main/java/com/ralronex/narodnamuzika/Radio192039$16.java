/*
 * Handles arriving track info for one AudioItem: it removes dialog 3 and calls access$5000, fills
 * the radio's trackInfo fields from the item and the result, then calls access$4800, sets
 * showingTrackInfo, calls access$5200 and shows dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192039$16 implements TrackInfoListener {
    Radio192039$16(Radio192039 radio192039, AudioItem audioitem)
    {
        radio = radio192039;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        Radio192039.access$5000(radio);
        radio.trackInfoTitle = item.title;
        // A null result blanks artist, album and year instead of keeping earlier values, so a
        // previous track's details are never shown with this item.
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
        Radio192039.access$4800(radio);
        radio.showingTrackInfo = true;
        Radio192039.access$5200(radio);
        radio.showDialog(2);
    }

    final Radio192039 radio;
    final AudioItem item;
}
