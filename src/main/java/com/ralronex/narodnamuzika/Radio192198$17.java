/*
 * Shows dialog 2 for one AudioItem without fetched details: removes dialog 3, takes title and
 * description from the item, blanks artist, album, year and shoutcast, and sets
 * showingTrackInInfo.
 */
package com.ralronex.narodnamuzika;

final class Radio192198$17 implements Runnable {
        final Radio192198 radio;
        final AudioItem item;

        Radio192198$17(Radio192198 radio, AudioItem item) {
                this.radio = radio;
                this.item = item;
        }

        @Override
        public final void run() {
                radio.removeDialog(3);
                Radio192198.access$5000(radio);
                // Called here before the fields are filled, whereas Radio192198$16 calls it after
                // setting showingTrackInInfo.
                Radio192198.access$5200(radio);
                radio.trackInfoTitle = item.title;
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
                radio.trackInfoShoutcast = "";
                radio.trackInfoDescription = item.description;
                Radio192198.access$4800(radio);
                radio.showingTrackInInfo = true;
                radio.showDialog(2);
        }
}
