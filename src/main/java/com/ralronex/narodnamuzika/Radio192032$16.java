/*
 * Shows dialog 2 with track info after removing dialog 3. The title and description always come
 * from the audio item. Artist, album and year come from the lookup result, or are empty when it is
 * null. The Shoutcast field is always cleared.
 */
package com.ralronex.narodnamuzika;

final class Radio192032$16 implements TrackInfoListener {
    @Override
    public final void onTrackInfo(TrackInfo tInfo) {
        owner.removeDialog(3);
        Radio192032
.access$5000(owner);
        owner.trackInfoTitle = audioItem.title;
        if (tInfo != null) {
            owner.trackInfoArtist = tInfo.artist;
            owner.trackInfoAlbum = tInfo.album;
            owner.trackInfoYear = tInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        Radio192032
.access$4800(owner);
        // The flag is set after access$4800 and before access$5200 and showDialog, which show the
        // dialog.
        owner.showingTrackInfo = true;
        Radio192032
.access$5200(owner);
        owner.showDialog(2);
    }

    Radio192032$16(Radio192032 radio, AudioItem audioItem) {
        owner = radio;
        this.audioItem = audioItem;
    }

    final Radio192032      owner;

    final AudioItem audioItem;
}
