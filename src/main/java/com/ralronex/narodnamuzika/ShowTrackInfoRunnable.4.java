/*
 * Runnable that removes dialog 3, fills the activity's track-info fields from the AudioItem alone,
 * marks track info as showing, refreshes it and shows dialog 2.
 */
package com.ralronex.narodnamuzika;

final class ShowTrackInfoRunnable implements Runnable {
  final Radio192144  activity;
  final AudioItem item;

  ShowTrackInfoRunnable(Radio192144 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    this.activity.removeDialog(3);
    this.activity.prepareTrackInfo();
    this.activity.trackInfoTitle = this.item.title;
    // The chained assignment sets the artist to an empty string and reuses that value for album
    // and year.
    String value = this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = value;
    this.activity.trackInfoYear = value;
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.setShowTrackInfo();
    this.activity.showingTrackInfo = true;
    this.activity.refreshTrackInfo();
    this.activity.showDialog(2);
  }
}
