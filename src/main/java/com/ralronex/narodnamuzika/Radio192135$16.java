/*
 * Fills the radio's track info fields once track details arrive, using the item's title and
 * description, with blank artist, album and year when no details came back, then refreshes the
 * display and menu and shows dialog 2 after removing dialog 3.
 */
package com.ralronex.narodnamuzika;

final class Radio192135$16 implements TrackInfoListener {
 Radio192135$16(final Radio192135 radio, final AudioItem item) {
  this.radio = radio;
  this.item = item;
 }
 
 final Radio192135 radio;
 final AudioItem item;
 
 @Override
 public final void onTrackInfoLoaded(TrackInfo trackInfo) {
  radio.removeDialog(3);
  Radio192135.hideRefreshAction(radio);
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
  radio.trackInfoShoutcast = "";
  radio.trackInfoDescription = item.description;
  Radio192135.refreshTrackInfo(radio);
  radio.showingTrackInfo = true;
  Radio192135.updateMenuItems(radio);
  radio.showDialog(2);
 }
}
