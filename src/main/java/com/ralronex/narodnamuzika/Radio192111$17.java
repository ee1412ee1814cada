/*
 * Runnable that shows dialog 2 with only the item's title and description after removing dialog 3.
 * Unlike the TrackDetails listener, it calls access$5200 before the fields are filled.
 */
package com.ralronex.narodnamuzika;

/**
 * Displays the track's title and description without the full track info
 */
    final class Radio192111$17 implements Runnable {
        final Radio192111 radio;
        private final AudioItem item;

        Radio192111$17(final Radio192111 radio, final AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void run() {
            radio.removeDialog(3);

            Radio192111.access$5000(radio);


            Radio192111.access$5200(radio);

            // Show dialog with track description
            radio.trackInfoTitle = item.title;
            // These fields are cleared so details from an earlier track are not shown next to this
            // item's description.
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            Radio192111.access$4800(radio);
            radio.showingTrackInfo = true;
            radio.showDialog(2);
        }
    }
