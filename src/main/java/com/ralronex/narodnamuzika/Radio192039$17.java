/*
 * Runnable that shows dialog 2 for an item with no looked-up info: only title and description come
 * from the item, and the other fields are blanked.
 */
package com.ralronex.narodnamuzika;

final class Radio192039$17 implements Runnable {
    Radio192039$17(Radio192039 radio192039, AudioItem audioitem)
    {
        radio = radio192039;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio192039.access$5000(radio);
        // Unlike the track-info listener, access$5200 runs here before the fields are filled and
        // before showingTrackInfo is set.
        Radio192039.access$5200(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio192039.access$4800(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio192039 radio;
    final AudioItem item;
}
