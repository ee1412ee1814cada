/*
 * Removes dialog 3, then shows dialog 2 with track info built only from the AudioItem's title and
 * description. Artist, album, year and Shoutcast are set to empty strings, and showingTrackInfo is
 * set before the dialog opens.
 */
package com.ralronex.narodnamuzika;

final class Radio192120$17
  implements Runnable
{
  final Radio192120 radio;
  final AudioItem item;

  Radio192120$17(Radio192120 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Radio192120.access$5000(this.radio);
    Radio192120.access$5200(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio192120.access$4800(this.radio);
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
