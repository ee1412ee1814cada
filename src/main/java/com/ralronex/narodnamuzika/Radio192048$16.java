/*
 * Fills the activity's track info fields for one captured audio item when its track info arrives,
 * removing dialog 3 first and showing dialog 2 last. Title and description come from the item;
 * artist, album and year come from trackInfo, or become empty strings when it is null, and the
 * shoutcast field is always cleared.
 */
package com.ralronex.narodnamuzika;

final class Radio192048$16
  implements TrackInfoListener
{
  final Radio192048 this$0;
  final AudioItem val$item;

  Radio192048$16(Radio192048 radio, AudioItem item)
  {
    this.this$0 = radio;
    this.val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.this$0.removeDialog(3);
    Radio192048.access$5000(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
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
    this.this$0.trackInfoDescription = this.val$item.description;
    Radio192048.access$4800(this.this$0);
    this.this$0.showingTrackInfo = true;
    Radio192048.access$5200(this.this$0);
    this.this$0.showDialog(2);
  }
}
