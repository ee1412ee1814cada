/*
 * When the lookup finishes, fills the activity's track-info fields for one item, then closes
 * dialog 3 and the progress dialog and shows dialog 2 with the rebuilt view.
 */
package com.ralronex.narodnamuzika;

final class Radio192181$16 implements TrackInfoListener {
    final Radio192181 activity;
    final AudioItem item;

    Radio192181$16(Radio192181 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        activity.dismissTrackInfoProgressDialog();
        activity.trackInfoTitle = item.title;
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.clearTrackInfoDialogView();
        activity.showingTrackInfo = true;

        activity.createAndShowTrackInfoView();
        activity.showDialog(2);
    }
}
