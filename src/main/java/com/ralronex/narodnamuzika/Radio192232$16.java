/*
 * Handles a track-info lookup result for one AudioItem. It closes dialog 3, fills the outer
 * object's track fields from the item and the result, then shows dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192232$16 implements TrackInfoListener {
    final Radio192232 outer;
    final AudioItem item;

    Radio192232$16(Radio192232 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
         outer.removeDialog(3);
         Radio192232.access$5000(outer);

         // get the track info and show the dialog
         outer.trackTitle = item.title;
         // A null result still shows the dialog, with artist, album and year blanked. Title and
         // URL come from the item either way.
         if (trackInfo != null)
         {
              outer.trackArtist = trackInfo.artist;
              outer.trackAlbum = trackInfo.album;
              outer.trackYear = trackInfo.year;
         }
         else
         {
              outer.trackArtist = "";
              outer.trackAlbum = "";
              outer.trackYear = "";
         }
         outer.trackComment = "";
         outer.trackUrl = item.url;
         Radio192232.access$4800(outer);

         outer.showingTrackInfo = true;
         Radio192232.access$5200(outer);
         outer.showDialog(2);
    }
}
