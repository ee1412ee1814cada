/*
 * When track info arrives, closes dialog 3, fills the activity's track info fields from the result
 * and the item, and then opens dialog 2.
 */
package com.ralronex.narodnamuzika;

    // Shows the track info dialog once the track info is available
    final class Radio192192$16 implements TrackInfoListener {
        final Radio192192 activity;
        final AudioItem item;

        Radio192192$16(Radio192192 activity, AudioItem item)
        {  this.activity = activity; this.item = item;  }

        @Override
        public void onTrackInfo(TrackInfo result) {
            activity.removeDialog(3);
            activity.hideFastScroll();
            activity.trackInfoTitle = item.title;
            // A null result blanks artist, album and year, so no values linger from a track shown
            // earlier.
            if (result != null) {
                 activity.trackInfoArtist = result.artist;
                 activity.trackInfoAlbum = result.album;
                 activity.trackInfoYear = result.year;
                }
            else {
                 activity.trackInfoArtist = "";
                 activity.trackInfoAlbum = "";
                 activity.trackInfoYear = "";
                 }
            // The shoutcast text is always cleared, because neither the item nor the result
            // supplies it.
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.keepScreenOn();
            activity.showingTrackInfo = true;
            activity.showFastScroll();
            activity.showDialog(2);
            }

	}
