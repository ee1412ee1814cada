/*
 * Receives track info for one audio item, replaces the progress dialog (id 3) with the track-info
 * dialog (id 2), and fills its fields. The title and description come from the item, while artist,
 * album and year come from the result, or are empty when it is null.
 */
package com.ralronex.narodnamuzika;

final class Radio192160$16
  implements TrackInfoListener
{
  final Radio192160 radio;
  final AudioItem item;

  Radio192160$16(Radio192160 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Removes dialog 3 before dialog 2 is shown, so the two never appear together.
    this.radio.removeDialog(3);
    this.radio.stopRefreshAnimation();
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
    this.radio.updateTrackInfoViews();
    this.radio.showingTrackInfo = true;
    this.radio.clearPendingTrackInfo();
    this.radio.showDialog(2);
  }
}
