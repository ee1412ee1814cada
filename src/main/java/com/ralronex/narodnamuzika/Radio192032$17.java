/*
 * Shows dialog 2 with track info taken only from the audio item, after removing dialog 3. The
 * title and description are copied, and artist, album, year and Shoutcast are left empty.
 */
package com.ralronex.narodnamuzika;

final class Radio192032$17 implements Runnable {
    @Override
    public final void run() {
        owner.removeDialog(3);
        Radio192032
    .access$5000(owner);

        // Here access$5200 runs before the fields are filled, whereas Radio192032$16 calls it
        // afterwards.
        Radio192032
    .access$5200(owner);
        owner.trackInfoTitle = audioItem.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        Radio192032
    .access$4800(owner);
        owner.showingTrackInfo = true;

        owner.showDialog(2);
    }

    Radio192032$17(Radio192032 radio, AudioItem audioItem) {
        owner = radio;
        this.audioItem = audioItem;
    }

    final Radio192032      owner;

    final AudioItem audioItem;
}
