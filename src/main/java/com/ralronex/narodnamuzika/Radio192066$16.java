/*
 * Fills the activity's track-info fields from a TrackInfo and the captured AudioItem, then removes
 * dialog 3 and shows dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192066$16 implements TrackInfoListener
 {
       Radio192066$16(Radio192066 param1, AudioItem p) {
          radio = param1;
          item = p;
       }

    @Override
    public final void onTrackInfo(TrackInfo info) {
       radio.removeDialog(3);
       Radio192066.access$5000(radio);
       radio.trackInfoTitle = item.title;
       // A null info sets artist, album and year to empty strings, so they don't keep values from
       // an earlier track in the activity's fields.
       if(info != null) {
          radio.trackInfoArtist = info.artist;
          radio.trackInfoAlbum = info.album;
          radio.trackInfoYear = info.year;
       } else {
          radio.trackInfoArtist = radio.trackInfoAlbum = radio.trackInfoYear = "";
       }

       radio.trackInfoShoutcast = "";
       radio.trackInfoDescription = item.description;
       Radio192066.access$4800(radio);
       radio.showingTrackInfo = true;
       Radio192066.access$5200(radio);
       radio.showDialog(2);
    }

   final Radio192066 radio;
   final AudioItem item;
}
