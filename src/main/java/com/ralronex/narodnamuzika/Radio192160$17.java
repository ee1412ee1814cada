/*
 * Shows the track-info dialog with only the item's own title and description, clearing artist,
 * album, year and shoutcast, and drops any pending track-info request.
 */
package com.ralronex.narodnamuzika;

final class Radio192160$17
  implements Runnable
{
  final Radio192160 radio;
  final AudioItem item;

  Radio192160$17(Radio192160 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    this.radio.stopRefreshAnimation();
    // The pending request is cleared before the fields are set, so no later result overwrites what
    // this shows.
    this.radio.clearPendingTrackInfo();
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.updateTrackInfoViews();
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
