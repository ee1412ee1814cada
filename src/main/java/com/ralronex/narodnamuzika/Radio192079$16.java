/*
 * Fills a Radio192079's track-info fields for one AudioItem once track info arrives, then shows
 * dialog 2 after removing dialog 3. Title and description always come from the item. Artist, album
 * and year come from the TrackInfo, or are blanked when it is null, and the shoutcast field is
 * always blanked.
 */
package com.ralronex.narodnamuzika;

//Anonymous class implementing the TrackInfoListener interface
final class Radio192079$16
    implements TrackInfoListener
{

    final Radio192079 owner;
    final AudioItem item;

    Radio192079$16(Radio192079 radio192079, AudioItem audioitem)
    {
        owner = radio192079;
        item = audioitem;
    }

    @Override
	public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        Radio192079.access$5000(owner);
        owner.trackInfoTitle = item.title;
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
        owner.trackInfoDescription = item.description;
        Radio192079.access$4800(owner);
        owner.showingTrackInfo = true;
        Radio192079.access$5200(owner);
        owner.showDialog(2);
    }

}
