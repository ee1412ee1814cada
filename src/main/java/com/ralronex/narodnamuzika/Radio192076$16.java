/*
 * Shows looked-up track info for the captured item: it removes dialog 3, fills the activity's
 * trackInfo fields from the item's title and description and from trackInfo, sets showingTrackInfo
 * and shows dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192076$16 implements TrackInfoListener {
  final Radio192076 this$0;
  
  final AudioItem val$item;
  
  Radio192076$16(Radio192076 this$0, AudioItem item) {
    this.this$0 = this$0;
    this.val$item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.this$0.removeDialog(3);
    Radio192076.access$5000(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    // A null trackInfo leaves artist, album and year as empty strings, not null.
    if (trackInfo != null) {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
    } else {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    } 
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Radio192076.access$4800(this.this$0);
    this.this$0.showingTrackInfo = true;
    Radio192076.access$5200(this.this$0);
    this.this$0.showDialog(2);
  }
}
