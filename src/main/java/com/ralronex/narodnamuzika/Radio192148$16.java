/*
 * Fills the owner's track info fields from a received TrackInfo and the AudioItem, then removes
 * dialog 3 and shows dialog 2 with showingTrackInfo set.
 */
package com.ralronex.narodnamuzika;

final class Radio192148$16
    implements TrackInfoListener
{
    Radio192148$16(Radio192148 radio192148, AudioItem audioitem)
    {
        owner = radio192148;
        audioItem = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        Radio192148.access$5000(owner);
        owner.trackInfoTitle = audioItem.title;
        // A null TrackInfo still leads to the dialog, with artist, album and year set to empty
        // strings so values from an earlier track are not shown.
        if(trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        Radio192148.access$4800(owner);
        owner.showingTrackInfo = true;
        Radio192148.access$5200(owner);
        owner.showDialog(2);
    }

    final Radio192148 owner;
    final AudioItem audioItem;
}
