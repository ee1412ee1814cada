/*
 * Fills the radio's track-info fields when info arrives, replacing dialog 3 with dialog 2. Title
 * and description always come from the AudioItem. Artist, album and year come from the TrackInfo,
 * or become empty strings when it is null. The Shoutcast field is always cleared. showingTrackInfo
 * is set before dialog 2 is shown.
 */
package com.ralronex.narodnamuzika;

final class Radio192120$16
  implements TrackInfoListener
{
  final Radio192120 radio;
  final AudioItem item;

  Radio192120$16(Radio192120 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo info)
  {
    this.radio.removeDialog(3);
    Radio192120.access$5000(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    if (info != null)
    {
      this.radio.trackInfoArtist = info.artist;
      this.radio.trackInfoAlbum = info.album;
      this.radio.trackInfoYear = info.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio192120.access$4800(this.radio);
    this.radio.showingTrackInfo = true;
    Radio192120.access$5200(this.radio);
    this.radio.showDialog(2);
  }
}
