/*
 * Callback that fills the activity's track-info fields when a lookup for one audio item finishes,
 * then shows dialog 2. Title and description always come from the item; artist, album and year
 * come from the result or are blanked when it is null, and shoutcast is always cleared.
 */
package com.ralronex.narodnamuzika;

final class Radio192053TrackInfoListener implements TrackInfoListener {
    final Radio192053 activity;
    final AudioItem item;

    Radio192053TrackInfoListener(Radio192053 radio192053, AudioItem audioItem)
    {
        activity = radio192053;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        activity.hideRefreshProgress();
        activity.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        // The cache is cleared only after the views have been refreshed from the fields just set.
        activity.clearTrackInfoCache();
        activity.showDialog(2);
    }
}
