/*
 * Shows the track-info dialog for one item from its own title and description alone, after closing
 * dialog 3 and the progress dialog.
 */
package com.ralronex.narodnamuzika;

final class Radio192181$17 implements Runnable {
    final Radio192181 activity;
    final AudioItem item;

    Radio192181$17(Radio192181 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.dismissTrackInfoProgressDialog();

        // show track info without any looked-up details
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The old view is cleared before showingTrackInfo is set and the view is rebuilt for
        // dialog 2.
        activity.clearTrackInfoDialogView();
        activity.showingTrackInfo = true;

        activity.createAndShowTrackInfoView();
        activity.showDialog(2);
    }
}
