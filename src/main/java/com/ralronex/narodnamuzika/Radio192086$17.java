/*
 * Shows dialog 2 for one AudioItem with no metadata: title and description come from the item, and
 * artist, album, year and Shoutcast are blank. Unlike the metadata listener, access$5200 runs here
 * before the fields are set.
 */
package com.ralronex.narodnamuzika;

final class Radio192086$17
  implements Runnable
{
  final Radio192086 this$0;
  final AudioItem val$item;

  Radio192086$17(Radio192086 paramRadio192086, AudioItem paramAudioItem)
  {
    this.this$0 = paramRadio192086;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Radio192086.access$5000(this.this$0);
    Radio192086.access$5200(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Radio192086.access$4800(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
