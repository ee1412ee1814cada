/*
 * Shows dialog 2 with track info taken from the item alone: it closes dialog 3, sets title and
 * description from the item, and blanks the artist, album, year and shoutcast fields.
 */
package com.ralronex.narodnamuzika;

final class Radio192214$17
implements Runnable
{
  final Radio192214 radio;
  final AudioItem item;
  
  Radio192214$17(Radio192214 radio, AudioItem item) {
  	this.radio = radio;
  	this.item = item;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    Radio192214.access$5000(radio);
    Radio192214.access$5200(radio);
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio192214.access$4800(radio);
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
