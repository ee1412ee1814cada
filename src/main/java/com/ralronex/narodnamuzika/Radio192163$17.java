/*
 * Shows the track info dialog for one track without fetched details: it removes dialog 3, fills
 * only title and description from the track, blanks every other field and then shows dialog 2.
 * Unlike the listener variant, it calls access$5200 before the fields are set.
 */
package com.ralronex.narodnamuzika;

final class Radio192163$17 implements Runnable {
  final Radio192163 this$0;
  
  final AudioItem val$track;
  
  Radio192163$17(Radio192163 paramRadio192163, AudioItem paramAudioItem) {
    this.this$0 = paramRadio192163;
    this.val$track = paramAudioItem;
  }
  
  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    Radio192163.access$5000(this.this$0);
    Radio192163.access$5200(this.this$0);
    this.this$0.trackInfoTitle = this.val$track.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$track.description;
    Radio192163.access$4800(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
