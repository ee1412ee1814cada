/*
 * Shows fetched details for one audio item in the radio activity's track info dialog, following
 * the same steps as ShowTrackDetailsTask but taking artist, album and year from the result.
 */
package com.ralronex.narodnamuzika;

final class TrackDetailsListener implements TrackInfoListener {
  final Radio192213 radio;
  final AudioItem item;

  TrackDetailsListener(Radio192213 app, AudioItem item) {
    this.radio = app;
    this.item = item;
  }

  @Override
  public final void onDetailsLoaded(TrackInfo trackInfo) {
    radio.removeDialog(3);
    Radio192213.resetTrackInfoRequest(radio);
    radio.trackInfoTitle = item.title;
    // A null result still opens the dialog, with artist, album and year blank and only the item's
    // own title and description filled in.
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
    Radio192213.applyTrackInfo(radio);
    radio.showingTrackInfo = true;
    Radio192213.prepareTrackInfoDialog(radio);
    radio.showDialog(2);
  }
}
