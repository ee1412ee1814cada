/*
 * Shows the details dialog for one audio item using only its own title and description. It removes
 * dialog 3, resets the pending info request, blanks the other fields, applies them and shows
 * dialog 2.
 */
package com.ralronex.narodnamuzika;

final class ShowTrackDetailsTask implements Runnable {
  final Radio192213 radio;
  final AudioItem item;

  ShowTrackDetailsTask(Radio192213 app, AudioItem item) {
    this.radio = app;
    this.item = item;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    Radio192213.resetTrackInfoRequest(radio);
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio192213.applyTrackInfo(radio);
    radio.showingTrackInfo = true;
    Radio192213.prepareTrackInfoDialog(radio);
    radio.showDialog(2);
  }
}
