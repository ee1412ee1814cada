/*
 * Shows track info for one audio item once it arrives. It removes dialog 3 and hides the refresh
 * spinner, then fills the activity's track info fields. Last it refreshes the track info, marks it
 * as showing, updates playback state and shows dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192161$16 implements TrackInfoListener {
    final Radio192161 this$0;
    final AudioItem val$item;

    Radio192161$16(Radio192161 radio, AudioItem audioitem) {
        this$0 = radio;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        Radio192161.hideRefreshSpinner(this$0);
        this$0.trackInfoTitle = val$item.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings;
        // title and description always come from the item.
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Radio192161.refreshTrackInfo(this$0);
        this$0.showingTrackInfo = true;
        Radio192161.updatePlaybackState(this$0);
        this$0.showDialog(2);
    }
}
