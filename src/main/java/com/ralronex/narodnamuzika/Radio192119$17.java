/*
 * Shows track info for one audio item without any lookup result. It removes dialog 3, fills title
 * and description from the captured item, clears artist, album, year and Shoutcast, and shows
 * dialog 2.
 */
package com.ralronex.narodnamuzika;

// Inner class: Radio192119$17
final class Radio192119$17
        implements Runnable {

    final Radio192119 radio;
    final AudioItem possiblyTimeChangedAudioItemClone;

    Radio192119$17(Radio192119 activity,
                             AudioItem audioItem) {
        radio = activity;
        possiblyTimeChangedAudioItemClone = audioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio192119.access$5000(radio);
        Radio192119.access$5200(radio);
        radio.trackInfoTitle = possiblyTimeChangedAudioItemClone.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = possiblyTimeChangedAudioItemClone.description;
        Radio192119.access$4800(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
