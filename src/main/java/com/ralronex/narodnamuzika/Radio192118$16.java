/*
 * Handles track metadata for one track: it removes dialog 3, fills the radio's track-info fields
 * and shows dialog 2. Title and description come from the track, and artist, album and year come
 * from the metadata. The access methods run in a fixed order around the field updates.
 */
package com.ralronex.narodnamuzika;

final class Radio192118$16 implements TrackInfoListener {
    final Radio192118 radio;
    final AudioItem track;

    Radio192118$16(Radio192118 radio, AudioItem track) {
        this.radio = radio;
        this.track = track;
    }

    @Override
    public final void onMetadata(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        Radio192118.access$5000(radio);
        radio.trackInfoTitle = this.track.title;
        // Null metadata blanks artist, album and year, so no values from an earlier track remain.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Cleared in both cases, since neither the track nor the metadata supplies it here.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.track.description;
        Radio192118.access$4800(radio);
        radio.showingTrackInfo = true;
        Radio192118.access$5200(radio);
        radio.showDialog(2);
    }
}
