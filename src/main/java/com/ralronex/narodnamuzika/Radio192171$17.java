/*
 * Shows the more-info dialog for one AudioItem without looked-up info. It closes dialog 3, takes
 * title and description from the item, and blanks artist, album, year and Shoutcast before setting
 * the strings and showing dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192171$17 implements Runnable {
    final Radio192171 radio;
    final AudioItem item;

    Radio192171$17(Radio192171 paramRadio192171, AudioItem paramAudioItem) {
        this.radio = paramRadio192171;
        this.item = paramAudioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.onMoreInfoDialogClosed();
        this.radio.setMoreInfoUIListeners();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.setMoreInfoUIStrings();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
