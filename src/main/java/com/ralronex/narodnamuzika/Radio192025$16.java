/*
 * When track info arrives, removes dialog 3, fills the radio's trackInfo fields from the item and
 * the result, marks track info as showing and then shows dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192025$16 implements TrackInfoListener {
      final Radio192025 radio;
      final AudioItem item;

      Radio192025$16(Radio192025 radio, AudioItem item) {
         this.radio = radio;
         this.item = item;
      }

      @Override
      public final void onTrackInfo(TrackInfo trackInfo) {
         radio.removeDialog(3);
         Radio192025.access$5000(radio);
         radio.trackInfoTitle = item.title;
         // A null result blanks artist, album and year, so values from an earlier track are not
         // shown.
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
         radio.trackInfoDescription = item.description;
         Radio192025.access$4800(radio);
         radio.showingTrackInfo = true;
         Radio192025.access$5200(radio);
         radio.showDialog(2);
      }
   }
