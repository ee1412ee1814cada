/*
 * Shows track info for one AudioItem on its Radio192121 owner: it removes dialog 3, fills the
 * owner's trackInfo fields from the item's title and description, clears artist, album, year and
 * shoutcast to empty strings, and then shows dialog 2.
 */
package com.ralronex.narodnamuzika;

final class ShowTrackInfoRunnable implements Runnable {
    ShowTrackInfoRunnable(Radio192121 owner, AudioItem audioitem)
    {
        radio = owner;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio192121.access$5000(radio);
        Radio192121.access$5200(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio192121.access$4800(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio192121 radio;
    final AudioItem item;
}
