/*
 * When track info arrives for one AudioItem, removes dialog 3, fills the radio's track-info fields
 * and shows dialog 2. Title and description always come from the item, artist, album and year come
 * from the info or become empty strings, and the shoutcast field is cleared.
 */
package com.ralronex.narodnamuzika;

final class Radio192198$16 implements TrackInfoListener {
        final Radio192198 radio;
        final AudioItem item;

        Radio192198$16(Radio192198 radio, AudioItem item) {
                this.radio = radio;
                this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
                radio.removeDialog(3);
                Radio192198.access$5000(radio);
                radio.trackInfoTitle = item.title;
                if (info != null) {
                        radio.trackInfoArtist = info.artist;
                        radio.trackInfoAlbum = info.album;
                        radio.trackInfoYear = info.year;
                }
                else {
                        // A null info still shows the dialog, only with these fields blank.
                        radio.trackInfoArtist = "";
                        radio.trackInfoAlbum = "";
                        radio.trackInfoYear = "";
                }
                radio.trackInfoShoutcast = "";
                radio.trackInfoDescription = item.description;
                Radio192198.access$4800(radio);
                radio.showingTrackInInfo = true;
                Radio192198.access$5200(radio);
                radio.showDialog(2);
        }
}
