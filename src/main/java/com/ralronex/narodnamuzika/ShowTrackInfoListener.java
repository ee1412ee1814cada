/*
 * When a track info lookup finishes, closes dialog 3 on the activity and fills its track info
 * fields from the result and the item. A null result blanks artist, album and year. It then shows
 * dialog 2.
 */
package com.ralronex.narodnamuzika;

/**
 * Displays retrieved track info, or empty fields if there is none, in the track info dialog.
 */
final class ShowTrackInfoListener implements TrackInfoListener {

   final Radio192051 radio;
   final AudioItem item;
   
   ShowTrackInfoListener(Radio192051 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }
   
   @Override
   public final void onTrackInfo(TrackInfo result) {
      radio.removeDialog(3);
      radio.trackInfoTask = null;
      radio.trackInfoTitle = item.title;
      if (result != null) {
         radio.trackInfoArtist = result.artist;
         radio.trackInfoAlbum = result.album;
         radio.trackInfoYear = result.year;
      }
      else {
         radio.trackInfoArtist = "";
         radio.trackInfoAlbum = "";
         radio.trackInfoYear = "";
      }
      // The shoutcast field is blanked and the scroll position reset to the top on both paths.
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      radio.trackInfoScrollY = 0;
      radio.showingTrackInfo = true;
      radio.pendingTrackInfoItem = null;
      radio.showDialog(2);
   }   
   
}
