/*
 * Fills radio's track-info fields for one AudioItem and switches from dialog 3 to dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192098$16 implements TrackInfoListener {
   final Radio192098 radio;
   final AudioItem item;

   Radio192098$16(Radio192098 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
   	   radio.removeDialog(3);
       radio.clearTrackInfo();
       radio.trackInfoTitle = this.item.title;
       // Artist, album and year come from trackInfo, or are blanked when it is null; title and
       // description always come from the item.
       if(trackInfo != null) {
    	   radio.trackInfoArtist = trackInfo.artist;
    	   radio.trackInfoAlbum = trackInfo.album;
    	   radio.trackInfoYear = trackInfo.year;
       } else {
    	   radio.trackInfoArtist = "";
    	   radio.trackInfoAlbum = "";
    	   radio.trackInfoYear = "";
       }

       radio.trackInfoShoutcast = "";
       radio.trackInfoDescription = this.item.description;
       // The fields are all set before the refresh, and showingTrackInfo is set before
       // showDialog(2) runs.
       radio.refreshTrackInfoFields();
       radio.showingTrackInfo = true;
       radio.resetPlaybackState();
       radio.showDialog(2);
   }
}
