/*
 * Fallback that closes dialog 3 and opens dialog 2 showing only the item's title and description,
 * with artist, album, year and shoutcast blanked.
 */
package com.ralronex.narodnamuzika;

final class Radio192173$17 implements Runnable {

    Radio192173$17(Radio192173 radio192173, AudioItem audioitem) {
        radio = radio192173;
        item = audioitem;
    }

    public final void run() {
        radio.removeDialog(3);
        Radio192173.access$5000(radio);
        Radio192173.access$5200(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio192173.access$4800(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio192173 radio;
    final AudioItem item;
}
