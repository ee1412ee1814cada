/*
 * Fills the activity's track info fields when track info arrives for one audio item, then shows
 * dialog 2 in place of dialog 3. Title and description come from the captured item. Artist, album
 * and year come from the result, or are set to empty strings when the result is null.
 */
package com.ralronex.narodnamuzika;

// Inner class: Radio192119$16
final class Radio192119$16 implements TrackInfoListener {

    final Radio192119 radio;
    final AudioItem possiblyTimeChangedAudioItemClone;

    Radio192119$16(Radio192119 activity,
                             AudioItem audioItem) {
        radio = activity;
        possiblyTimeChangedAudioItemClone = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        radio.removeDialog(3);
        Radio192119.access$5000(radio);
        radio.trackInfoTitle = possiblyTimeChangedAudioItemClone.title;
        if (trackinfo != null) {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The Shoutcast field is cleared on this path whatever the result holds.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = possiblyTimeChangedAudioItemClone.description;
        Radio192119.access$4800(radio);
        radio.showingTrackInfo = true;
        Radio192119.access$5200(radio);
        radio.showDialog(2);
    }
}
