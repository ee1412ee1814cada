/*
 * Opens track info dialog 2 for an item using only its title and description, blanking the artist,
 * album, year and shoutcast fields. It closes dialog 3 first, as the listener that handles a
 * fetched result does.
 */
package com.ralronex.narodnamuzika;

    // Shows the track info dialog without any fetched track details
    final class Radio192192$17 implements Runnable {
        final Radio192192 activity;
        final AudioItem item;

        Radio192192$17(Radio192192 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
            }

        @Override
        public void run() {
            activity.removeDialog(3);
            activity.hideFastScroll();
            activity.showFastScroll();
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.keepScreenOn();
            activity.showingTrackInfo = true;
            // Every field is set before showDialog(2), so they hold this item's values when the
            // dialog appears.
            activity.showDialog(2);
            }

	}
