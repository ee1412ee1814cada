/*
 * Handles a track-info lookup for one track by filling Radio192107's trackInfo fields and opening
 * dialog 2. Title and description come from the captured track. Artist, album and year come from
 * the TrackInfo, or are empty strings when it is null. Dialog 3 is removed first, and
 * showingTrackInfo is set before the dialog opens.
 */
package com.ralronex.narodnamuzika;

final class Radio192107$16
    implements TrackInfoCallback
{

    final Radio192107 this$0;
    final AudioItem val$track;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Radio192107.access$5000(this$0);
        this$0.trackInfoTitle = val$track.title;
        if (trackinfo != null)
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
        this$0.trackInfoDescription = val$track.description;
        Radio192107.access$4800(this$0);
        this$0.showingTrackInfo = true;
        Radio192107.access$5200(this$0);
        this$0.showDialog(2);
    }

    Radio192107$16(Radio192107 radio192107, AudioItem track)
    {
        this$0 = radio192107;
        val$track = track;
    }
}
