/*
 * Fills the Radio192086 track-info fields when metadata arrives for one AudioItem, then shows
 * dialog 2 after removing dialog 3. Title and description come from the item. Artist, album and
 * year come from the metadata, or are blank when it is null, and the Shoutcast field is always
 * blank.
 */
package com.ralronex.narodnamuzika;

final class Radio192086$16
  implements TrackInfoListener
{
  final Radio192086 this$0;
  final AudioItem val$item;

  Radio192086$16(Radio192086 paramRadio192086, AudioItem paramAudioItem)
  {
    this.this$0 = paramRadio192086;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onMetadata(TrackInfo paramTrackInfo)
  {
    this.this$0.removeDialog(3);
    Radio192086.access$5000(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    if (paramTrackInfo != null) {
      this.this$0.trackInfoArtist = paramTrackInfo.artist;
      this.this$0.trackInfoAlbum = paramTrackInfo.album;
      this.this$0.trackInfoYear = paramTrackInfo.year;
    } else {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Radio192086.access$4800(this.this$0);
    this.this$0.showingTrackInfo = true;
    Radio192086.access$5200(this.this$0);
    this.this$0.showDialog(2);
  }
}
