/*
 * Shows the track-info dialog for an item with only its title and description. After removing
 * dialog 3 it blanks artist, album, year and shoutcast, refreshes the fields, sets
 * showingTrackInfo and shows dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192036$17 implements Runnable {

  final Radio192036 radio;
  final AudioItem item;
  
  Radio192036$17(Radio192036 radio0, AudioItem item0) {
    radio = radio0;
    item = item0;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    radio.clearTrackInfo();
    radio.stopRefreshAnimation();
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.updateTrackInfoFields();
    radio.showingTrackInfo = true;
    radio.showDialog(2);    
  }
  
}
