/*
 * Once track info has loaded, it closes dialog 3, fills the radio's track-info fields from the
 * item and the loaded info, and shows dialog 2. Null info leaves artist, album and year blank.
 */
package com.ralronex.narodnamuzika;

final class Radio192214$16
implements TrackInfoListener
{
  final Radio192214 radio;
  final AudioItem item;
  
  Radio192214$16(Radio192214 radio, AudioItem item) {
  	this.radio = radio;
  	this.item = item;
  }

  @Override
  public final void onInfoLoaded(TrackInfo trackInfo) {
    radio.removeDialog(3);
    Radio192214.access$5000(radio);
    radio.trackInfoTitle = item.title;
    if (trackInfo != null) {
      radio.trackInfoArtist = trackInfo.artist;
      radio.trackInfoAlbum = trackInfo.album;
      radio.trackInfoYear = trackInfo.year;
    } else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    // The shoutcast field is cleared here, since this info comes from the item rather than a
    // stream.
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio192214.access$4800(radio);
    radio.showingTrackInfo = true;
    Radio192214.access$5200(radio);
    radio.showDialog(2);
  }
}
