/*
 * A runnable that removes dialog 3, cancels the pending command, and shows dialog 2 with only the
 * item's title and description. All other track info fields are set to empty strings.
 */
package com.ralronex.narodnamuzika;

final class Radio192225$17 implements Runnable {

  Radio192225$17(Radio192225 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    radio.cancelCommand();
    radio.cleanTrackInfo();
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    // The view is refreshed before the flag is set and dialog 2 is shown, the same order as the
    // tag lookup callback.
    radio.updateTrackInfoView();
    radio.showingTrackInfo = true;
    radio.showDialog(2);
    return;
  }

  final Radio192225 radio;
  final AudioItem item;
}
