/*
 * Runnable that takes the same steps as the track-info listener when info is null: it removes
 * dialog 3, stops the spinner, fills title and description from the audio item, blanks artist,
 * album, year and shoutcast, refreshes the views, marks track info as showing and shows dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192127$17 implements Runnable {
  final Radio192127 radio;
  final AudioItem item;
  
  Radio192127$17(final Radio192127 radio, final AudioItem item) {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void run() {
    this.radio.removeDialog(3);
    Radio192127.stopRefreshSpinner(this.radio);
    this.radio.trackInfoTitle = this.item.c;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.d;
    Radio192127.refreshTrackInfoViews(this.radio);
    this.radio.showingTrackInfo = true;
    Radio192127.updateTrackInfoState(this.radio);
    this.radio.showDialog(2);
  }
}
