/*
 * Fills the owner's track-info fields when metadata for one audio item arrives. Title and
 * description always come from the item; artist, album and year come from the metadata, or are set
 * to empty strings when it is null; the shoutcast field is cleared. It then removes dialog 3,
 * refreshes the views, marks track info as shown, and prepares and shows dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192088$16 implements TrackInfoListener
{
  final Radio192088 radio;
  final AudioItem item;

  Radio192088$16(Radio192088 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onMetadataLoaded(TrackInfo trackInfo)
  {
    this.radio.removeDialog(3);
    this.radio.resetTrackInfo();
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
    this.radio.prepareTrackInfoDialog();
    this.radio.showDialog(2);
  }
}
