/*
 * Once track info arrives for the captured item, it fills the radio's track-info fields, sets
 * showingTrackInfo and swaps dialog 3 for dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192101$16 implements TrackInfoListener {
  final Radio192101 radio;
  final AudioItem item;
  
  Radio192101$16(final Radio192101 radio, final AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    radio.removeDialog(3);
    Radio192101.access$5000(radio);
    radio.trackInfoTitle = item.title;
    // A null trackInfo blanks artist, album and year so that values from an earlier track are not
    // shown; title and description always come from the item.
    if(trackInfo != null) {
      radio.trackInfoArtist = trackInfo.artist;
      radio.trackInfoAlbum = trackInfo.album;
      radio.trackInfoYear = trackInfo.year;
    } else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio192101.access$4800(radio);
    radio.showingTrackInfo = true;
    Radio192101.access$5200(radio);
    radio.showDialog(2);
  }
}
