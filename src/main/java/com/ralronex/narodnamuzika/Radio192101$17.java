/*
 * Shows the track-info dialog for the captured item without fetching info: artist, album, year and
 * shoutcast are blanked, and title and description come from the item.
 */
package com.ralronex.narodnamuzika;

final class Radio192101$17 implements Runnable {
  final Radio192101 radio;
  final AudioItem item;
  
  Radio192101$17(final Radio192101 radio, final AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    Radio192101.access$5000(radio);
    Radio192101.access$5200(radio);
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio192101.access$4800(radio);
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
