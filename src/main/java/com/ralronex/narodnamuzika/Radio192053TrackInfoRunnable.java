/*
 * Runnable that closes dialog 3 and hides refresh progress, then shows dialog 2 with only the
 * item's own title and description.
 */
package com.ralronex.narodnamuzika;

final class Radio192053TrackInfoRunnable implements Runnable {
    final Radio192053 activity;
    final AudioItem item;

    Radio192053TrackInfoRunnable(Radio192053 radio192053, AudioItem audioItem)
    {
        activity = radio192053;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.hideRefreshProgress();
        // Unlike the listener, this clears the cache before the fields are set, and blanks artist,
        // album, year and shoutcast.
        activity.clearTrackInfoCache();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
