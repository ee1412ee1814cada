/*
 * When track info arrives, removes dialog 3 and fills the radio's trackInfo fields from the item
 * and the TrackInfo. Artist, album and year are blank when the TrackInfo is null. It then sets
 * showingTrackInfo and shows dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192197$16
  implements TrackInfoListener
{
  final Radio192197 radio;
  final AudioItem item;

  Radio192197$16(Radio192197 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.radio.removeDialog(3);
    Radio192197.access$5000(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.radio.trackInfoArtist = trackInfo.artist;
      this.radio.trackInfoAlbum = trackInfo.album;
      this.radio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio192197.access$4800(this.radio);
    this.radio.showingTrackInfo = true;
    Radio192197.access$5200(this.radio);
    this.radio.showDialog(2);
  }
}
