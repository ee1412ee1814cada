/*
 * Fills the Radio192140 track info fields from a lookup result for one captured audio item, then
 * replaces dialog 3 with dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192140$16 implements TrackInfoListener
{
  final Radio192140 radio;

  final AudioItem val$item;

  Radio192140$16(Radio192140 paramRadio, AudioItem paramAudioItem)
  {
    this.radio = paramRadio;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo) {
    this.radio.removeDialog(3);
    Radio192140.access$5000(this.radio);
    this.radio.trackInfoTitle = this.val$item.title;

    // A null result blanks artist, album and year, so values left from an earlier track are
    // overwritten.
    if (paramTrackInfo != null) {
      this.radio.trackInfoArtist = paramTrackInfo.artist;
      this.radio.trackInfoAlbum = paramTrackInfo.album;
      this.radio.trackInfoYear = paramTrackInfo.year;
    } else {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    // Shoutcast is cleared in every case; title and description come from the item, not the
    // lookup.
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.val$item.description;

    Radio192140.access$4800(this.radio);
    this.radio.showingTrackInfo = true;
    Radio192140.access$5200(this.radio);
    this.radio.showDialog(2);
  }
}
