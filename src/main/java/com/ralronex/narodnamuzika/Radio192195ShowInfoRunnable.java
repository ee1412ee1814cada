/*
 * Shows dialog 2 with only the item's title and description after closing dialog 3 and any
 * progress UI. Artist, album, year and shoutcast are blanked so earlier track info does not
 * remain.
 */
package com.ralronex.narodnamuzika;

final class Radio192195ShowInfoRunnable implements Runnable {
    Radio192195ShowInfoRunnable(Radio192195 outer,  AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public void run() {
        outer.removeDialog(3);
        outer.dismissProgressDialog();
        outer.hideProgressIndicator();

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.updateDialog2Ui();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Radio192195 outer;
    final AudioItem item;
}
