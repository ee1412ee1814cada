/*
 * Fills the outer activity's track info fields for one track, then removes dialog 3 and shows
 * dialog 2. Title and description always come from the track itself; artist, album and year come
 * from the received info, or are blank when it is null, and the shoutcast field is always blank.
 */
package com.ralronex.narodnamuzika;

final class Radio192163$16 implements TrackInfoListener {
  final Radio192163 this$0;
  
  final AudioItem val$track;
  
  Radio192163$16(Radio192163 paramRadio192163, AudioItem paramAudioItem) {
    this.this$0 = paramRadio192163;
    this.val$track = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo) {
    this.this$0.removeDialog(3);
    Radio192163.access$5000(this.this$0);
    this.this$0.trackInfoTitle = this.val$track.title;
    // A null result still opens the dialog, with blank artist, album and year.
    if (null != paramTrackInfo) {
      this.this$0.trackInfoArtist = paramTrackInfo.artist;
      this.this$0.trackInfoAlbum = paramTrackInfo.album;
      this.this$0.trackInfoYear = paramTrackInfo.year;
    } else {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    } 
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$track.description;
    Radio192163.access$4800(this.this$0);
    this.this$0.showingTrackInfo = true;
    Radio192163.access$5200(this.this$0);
    this.this$0.showDialog(2);
  }
}
