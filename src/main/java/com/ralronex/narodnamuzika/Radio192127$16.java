/*
 * Once track info has loaded, removes dialog 3, calls stopRefreshSpinner, and fills the radio's
 * track-info fields. Title and description come from the audio item; artist, album and year come
 * from the info, or are set to empty strings when info is null. It then clears the shoutcast
 * field, refreshes the views, marks track info as showing, and shows dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192127$16 implements TrackInfoListener {
  final Radio192127 radio;
  final AudioItem item;
  
  Radio192127$16(final Radio192127 radio, final AudioItem item) {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfoLoaded(final TrackInfo info) {
    radio.removeDialog(3);
    Radio192127.stopRefreshSpinner(radio);
    radio.trackInfoTitle = item.c;
    if (info != null) {
      radio.trackInfoArtist = info.c;
      radio.trackInfoAlbum = info.d;
      radio.trackInfoYear = info.e;
    } else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.d;
    Radio192127.refreshTrackInfoViews(radio);
    radio.showingTrackInfo = true;
    Radio192127.updateTrackInfoState(radio);
    radio.showDialog(2);
  }
}
