/*
 * Shows track info for one audio item using only the item's own title and description, with
 * artist, album, year and shoutcast empty. It takes the same steps as the track-info listener does
 * when its metadata is null.
 */
package com.ralronex.narodnamuzika;

final class Radio192088$17 implements Runnable
{
  final Radio192088 radio;
  final AudioItem item;

  Radio192088$17(Radio192088 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    this.radio.resetTrackInfo();
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.updateTrackInfoViews();
    this.radio.showingTrackInfo = true;
    this.radio.prepareTrackInfoDialog();
    this.radio.showDialog(2);
  }
}
