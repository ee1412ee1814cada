/*
 * Shows the track-info dialog for one AudioItem without looked-up data: after clearing, only the
 * item's title and description are filled. Artist, album, year and shoutcast are set empty, and
 * resetPlaybackState runs before the fields are set.
 */
package com.ralronex.narodnamuzika;

final class Radio192098$17 implements Runnable {
   final Radio192098 radio;
   final AudioItem item;

   Radio192098$17(Radio192098 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void run() {
	   radio.removeDialog(3);
       radio.clearTrackInfo();
       radio.resetPlaybackState();
       radio.trackInfoTitle = this.item.title;
       radio.trackInfoArtist = "";
       radio.trackInfoAlbum = "";
       radio.trackInfoYear = "";
       radio.trackInfoShoutcast = "";
       radio.trackInfoDescription = this.item.description;
       radio.refreshTrackInfoFields();
       radio.showingTrackInfo = true;
       radio.showDialog(2);
   }
}
