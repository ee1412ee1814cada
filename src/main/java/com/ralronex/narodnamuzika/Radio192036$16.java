/*
 * Fills the radio's track-info fields when details arrive: it removes dialog 3 and clears the
 * fields, then takes the title and description from the item. Artist, album and year come from
 * trackInfo, or are blanked when it is null. Finally it refreshes the fields, stops the refresh
 * animation and shows dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192036$16 implements TrackInfoListener {

  final Radio192036 radio;
  final AudioItem item;
  
  Radio192036$16(Radio192036 radio0, AudioItem item0) {
    radio = radio0;
    item = item0;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    radio.removeDialog(3);
    radio.clearTrackInfo();
    radio.trackInfoTitle = item.title;
    if (null != trackInfo) {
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
    radio.updateTrackInfoFields();
    radio.showingTrackInfo = true;
    radio.stopRefreshAnimation();
    radio.showDialog(2);
  }
  
}
