/*
 * Shows dialog 2 with only the item's title and description. It first closes dialog 3, clears the
 * activity's task and pending item, and blanks the artist, album, year and shoutcast fields.
 */
package com.ralronex.narodnamuzika;

final class TrackInfoRunnable implements Runnable {
   
   final Radio192051     radio;
   final AudioItem       item;
   
   TrackInfoRunnable(Radio192051 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }
   
   @Override
   public final void run() {
      radio.removeDialog(3);
      radio.trackInfoTask = null;
      radio.pendingTrackInfoItem = null;
      radio.trackInfoTitle = item.title;
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      radio.trackInfoScrollY = 0;
      radio.showingTrackInfo = true;
      radio.showDialog(2);
   }   
   
}
