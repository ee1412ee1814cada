/*
 * Runs the same track-info sequence as the TrackInfoListener class but with no lookup result.
 * Title and description come from the AudioItem, and every other field is blanked before dialog 2
 * is shown.
 */
package com.ralronex.narodnamuzika;

final class Radio192209$17
  implements Runnable
{
  final Radio192209 this$0;
  final AudioItem audioItem;

  Radio192209$17(Radio192209 radio, AudioItem item)
  {
    this.this$0 = radio;
    this.audioItem = item;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.hideRefreshAction();
    this.this$0.trackInfoTitle = this.audioItem.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.audioItem.description;
    this.this$0.updateTrackInfoViews();
    this.this$0.showingTrackInfo = true;
    this.this$0.updateTrackInfoButtons();
    this.this$0.showDialog(2);
  }
}
