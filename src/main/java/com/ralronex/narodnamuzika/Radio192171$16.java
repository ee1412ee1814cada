/*
 * Handles looked-up track info for one AudioItem. It closes dialog 3 and fills the radio's
 * trackInfo fields: title and description come from the item, and artist, album and year come from
 * the info, or are blank when the info is null. Shoutcast is always blank. The fields are set
 * before setMoreInfoUIStrings is called, and then dialog 2 is shown with showingTrackInfo true.
 */
package com.ralronex.narodnamuzika;

final class Radio192171$16 implements TrackInfoListener {
    final Radio192171 radio;
    final AudioItem item;

    Radio192171$16(Radio192171 paramRadio192171, AudioItem paramAudioItem) {
        this.radio = paramRadio192171;
        this.item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo) {
        this.radio.removeDialog(3);
        this.radio.onMoreInfoDialogClosed();
        this.radio.trackInfoTitle = this.item.title;
        if (paramTrackInfo != null) {
            this.radio.trackInfoArtist = paramTrackInfo.artist;
            this.radio.trackInfoAlbum = paramTrackInfo.album;
            this.radio.trackInfoYear = paramTrackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.setMoreInfoUIStrings();
        this.radio.showingTrackInfo = true;
        this.radio.setMoreInfoUIListeners();
        this.radio.showDialog(2);
    }
}
