/*
 * Applies a looked-up TrackInfo for one AudioItem to a Radio192144. It removes dialog 3, fills the
 * track-info fields, marks track info as showing, refreshes it and shows dialog 2. Title and
 * description always come from the item.
 */
package com.ralronex.narodnamuzika;

final class TrackInfoLoadedListener implements TrackInfoListener {
  final Radio192144  activity;
  final AudioItem item;

  TrackInfoLoadedListener(Radio192144 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    this.activity.removeDialog(3);
    this.activity.prepareTrackInfo();
    this.activity.trackInfoTitle = this.item.title;
    String value;
    // A null info clears artist, album and year to empty strings, the same values
    // ShowTrackInfoRunnable sets.
    if (info != null) {
      this.activity.trackInfoArtist = info.artist;
      this.activity.trackInfoAlbum = info.album;
      value = info.year;
      this.activity.trackInfoYear = value;
    } else {
      value = this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = value;
      this.activity.trackInfoYear = value;
    }

    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.setShowTrackInfo();
    this.activity.showingTrackInfo = true;
    this.activity.refreshTrackInfo();
    this.activity.showDialog(2);
  }
}
