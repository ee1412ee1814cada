/*
 * Shows dialog 2 for the captured item from its title and description alone, with artist, album,
 * year and Shoutcast cleared.
 */
package com.ralronex.narodnamuzika;

final class Radio192122$17
    implements Runnable
{
    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio192122.access$5000(radio);
        // Unlike the TrackInfoListener in Radio192122$16, access$5200 runs here before any field
        // is set.
        Radio192122.access$5200(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio192122.access$4800(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    Radio192122$17(Radio192122 radio192122, AudioItem audioitem)
    {
        radio = radio192122;
        item = audioitem;
    }

    final Radio192122 radio;
    final AudioItem item;
}
