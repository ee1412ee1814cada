/*
 * Shows dialog 2 with only the item's title and description after removing dialog 3, with the
 * other track-info fields blanked.
 */
package com.ralronex.narodnamuzika;

final class Radio192025$17 implements Runnable {
      final Radio192025 radio;
      final AudioItem item;

      Radio192025$17(Radio192025 radio, AudioItem item) {
         this.radio = radio;
         this.item = item;
      }

      @Override
      public final void run() {
         radio.removeDialog(3);
         Radio192025.access$5000(radio);
         Radio192025.access$5200(radio);
         radio.trackInfoTitle = item.title;
         // Empty strings overwrite any values left from an earlier track.
         radio.trackInfoArtist = "";
         radio.trackInfoAlbum = "";
         radio.trackInfoYear = "";
         radio.trackInfoShoutcast = "";
         radio.trackInfoDescription = item.description;
         Radio192025.access$4800(radio);
         radio.showingTrackInfo = true;
         radio.showDialog(2);
      }
   }
