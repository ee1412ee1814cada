/*
 * Shows the track-info dialog using only the item's title and description. It blanks artist,
 * album, year and shoutcast, and otherwise follows the same sequence as the listener receiving
 * null info.
 */
package com.ralronex.narodnamuzika;

final class Radio192049$17
  implements Runnable
{
  final Radio192049 radio;
  final AudioItem item;

  Radio192049$17(Radio192049 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Radio192049.stopRefreshAnimation(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio192049.updateTrackInfoViews(this.radio);
    // The flag is set before dialog 2 is prepared and shown, the same order as the listener.
    this.radio.showingTrackInfo = true;
    Radio192049.prepareTrackInfoDialog(this.radio);
    this.radio.showDialog(2);
  }
}
