/*
 * Removes dialog 3 and shows dialog 2 with only the AudioItem's title and description, clearing
 * the artist, album, year and shoutcast fields.
 */
package com.ralronex.narodnamuzika;

final class Radio192148$17
    implements Runnable
{
    Radio192148$17(Radio192148 radio192148, AudioItem audioitem)
    {
        owner = radio192148;
        audioItem = audioitem;
    }

    /**
     * Unlike the TrackInfo listener, access$5200 is called here before the fields are filled, not
     * after access$4800.
     */
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Radio192148.access$5000(owner);
        Radio192148.access$5200(owner);
        owner.trackInfoTitle = audioItem.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        Radio192148.access$4800(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Radio192148 owner;
    final AudioItem audioItem;
}
