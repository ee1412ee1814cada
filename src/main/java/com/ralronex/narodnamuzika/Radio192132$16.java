/*
 * Callback run once track info is loaded: it removes dialog 3, fills the trackInfo fields of
 * Radio192132 from the AudioItem and the loaded info, sets showingTrackInfo, and shows dialog 2
 * only after every field is set.
 */
package com.ralronex.narodnamuzika;

final class Radio192132$16
    implements TrackInfoCallback
{

    final Radio192132 this$0;
    final AudioItem val$item;

    Radio192132$16(Radio192132 radio, AudioItem item)
    {
        this$0 = radio;
        val$item = item;
    }

    @Override
    public final void onInfoLoaded(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Radio192132.access$5000(this$0);
        this$0.trackInfoTitle = val$item.title;
        // A null result sets artist, album and year to empty strings rather than null.
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Radio192132.access$4800(this$0);
        this$0.showingTrackInfo = true;
        Radio192132.access$5200(this$0);
        this$0.showDialog(2);
    }
}
