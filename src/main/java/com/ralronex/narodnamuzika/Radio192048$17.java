/*
 * Shows the track info dialog without any lookup result: it removes dialog 3, takes title and
 * description from the captured item, clears artist, album, year and shoutcast, then shows dialog
 * 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192048$17
  implements Runnable
{
  final Radio192048 this$0;
  final AudioItem val$item;

  Radio192048$17(Radio192048 radio, AudioItem item)
  {
    this.this$0 = radio;
    this.val$item = item;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Radio192048.access$5000(this.this$0);
    Radio192048.access$5200(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Radio192048.access$4800(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
