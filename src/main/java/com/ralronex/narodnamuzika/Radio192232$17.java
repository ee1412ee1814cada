/*
 * Fallback that closes dialog 3 and shows dialog 2 using only the item's title and URL. Artist,
 * album, year and comment are blanked.
 */
package com.ralronex.narodnamuzika;

final class Radio192232$17 implements Runnable {
    final Radio192232 outer;
    final AudioItem item;

    Radio192232$17(Radio192232 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run()
    {
         outer.removeDialog(3);
         Radio192232.access$5000(outer);
         Radio192232.access$5200(outer);

         // show the dialog without the extra track info
         outer.trackTitle = item.title;
         outer.trackArtist = "";
         outer.trackAlbum = "";
         outer.trackYear = "";
         outer.trackComment = "";
         outer.trackUrl = item.url;
         Radio192232.access$4800(outer);

         outer.showingTrackInfo = true;
         outer.showDialog(2);
    }
}
