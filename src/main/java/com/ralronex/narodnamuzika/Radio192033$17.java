/*
 * Shows dialog 2 for one AudioItem with only its title and description, leaving artist, album,
 * year and shoutcast blank, after removing dialog 3 and clearing the owner's old tokens.
 */
package com.ralronex.narodnamuzika;

final class Radio192033$17 implements Runnable {
    final Radio192033 owner;
    final AudioItem item;

    Radio192033$17(Radio192033 radio, AudioItem audioItem) {
        owner = radio;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.removeTrackInfoTokens();
        owner.updatePlayPause();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
