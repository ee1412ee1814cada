/*
 * When track info arrives, removes dialog 3 and stops the refresh animation. It fills the radio's
 * track-info fields from the item and the info, refreshes the views, marks the info as showing,
 * then prepares and shows dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192049$16
  implements TrackInfoListener
{
  final Radio192049 radio;
  final AudioItem item;

  Radio192049$16(Radio192049 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.radio.removeDialog(3);
    Radio192049.stopRefreshAnimation(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    // A null trackInfo blanks artist, album and year rather than keeping values from an earlier
    // track. Title and description always come from the item.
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
    // Cleared on every call, so no earlier value is left in the dialog.
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio192049.updateTrackInfoViews(this.radio);
    this.radio.showingTrackInfo = true;
    Radio192049.prepareTrackInfoDialog(this.radio);
    this.radio.showDialog(2);
  }
}
