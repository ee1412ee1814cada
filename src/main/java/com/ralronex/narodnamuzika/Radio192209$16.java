/*
 * Fills the track-info fields of the given Radio192209 from the captured AudioItem and an optional
 * TrackInfo. It then refreshes views and buttons and shows dialog 2 after removing dialog 3.
 */
package com.ralronex.narodnamuzika;

final class Radio192209$16
  implements TrackInfoListener
{
  final Radio192209 this$0;
  final AudioItem audioItem;

  Radio192209$16(Radio192209 radio, AudioItem item)
  {
    this.this$0 = radio;
    this.audioItem = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.this$0.removeDialog(3);
    this.this$0.hideRefreshAction();
    this.this$0.trackInfoTitle = this.audioItem.title;
    // A null TrackInfo blanks artist, album and year, so values from an earlier track are always
    // overwritten.
    if (trackInfo != null)
    {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.audioItem.description;
    this.this$0.updateTrackInfoViews();
    this.this$0.showingTrackInfo = true;
    this.this$0.updateTrackInfoButtons();
    this.this$0.showDialog(2);
  }
}
