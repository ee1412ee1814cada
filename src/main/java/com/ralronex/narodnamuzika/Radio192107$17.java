/*
 * Shows track info with no lookup data: removes dialog 3 and fills the trackInfo fields from the
 * captured track's title and description, leaving the other fields empty. It then sets
 * showingTrackInfo and opens dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192107$17
    implements Runnable
{

    final Radio192107 this$0;
    final AudioItem val$track;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Radio192107.access$5000(this$0);
        Radio192107.access$5200(this$0);
        this$0.trackInfoTitle = val$track.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$track.description;
        Radio192107.access$4800(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Radio192107$17(Radio192107 radio192107, AudioItem track)
    {
        this$0 = radio192107;
        val$track = track;
    }
}
