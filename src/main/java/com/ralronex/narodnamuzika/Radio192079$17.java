/*
 * Does the same display step as the track-info listener without any TrackInfo. It removes dialog
 * 3, blanks artist, album, year and shoutcast, takes title and description from the item, sets
 * showingTrackInfo and shows dialog 2. Here access$5200 runs before the fields are set.
 */
package com.ralronex.narodnamuzika;

final class Radio192079$17
    implements Runnable
{

    final Radio192079 owner;
    final AudioItem item;

    Radio192079$17(Radio192079 radio192079, AudioItem audioitem)
    {
        owner = radio192079;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Radio192079.access$5000(owner);
        Radio192079.access$5200(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio192079.access$4800(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
