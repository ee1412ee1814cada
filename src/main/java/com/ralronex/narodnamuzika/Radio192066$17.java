/*
 * Shows track info for an AudioItem with no looked-up details, taking only its title and
 * description and then opening dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192066$17 implements Runnable
 {
       Radio192066$17(Radio192066 param1, AudioItem p) {
          radio = param1;
          item = p;
       }

    @Override
    public final void run() {
       radio.removeDialog(3);
       Radio192066.access$5000(radio);
       Radio192066.access$5200(radio);
       radio.trackInfoTitle = item.title;
       // The chained assignment clears four fields, so none keeps an earlier track's value.
       radio.trackInfoArtist = radio.trackInfoAlbum = radio.trackInfoYear = radio.trackInfoShoutcast = "";
       radio.trackInfoDescription = item.description;
       Radio192066.access$4800(radio);
       radio.showingTrackInfo = true;
       radio.showDialog(2);
    }

   final Radio192066 radio;
   final AudioItem item;
}
