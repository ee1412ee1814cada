/*
 * Fills the track-info fields of the Radio192227 instance from a TrackInfo result for one
 * AudioItem, then shows dialog 2 after removing dialog 3.
 */
package com.ralronex.narodnamuzika;

///////////////////////////////////////////////////////////////////////////
// TrackInfoListener for track info display
///////////////////////////////////////////////////////////////////////////
final class Radio192227$16 implements TrackInfoListener {
                    final Radio192227 this$0;
                    final AudioItem val$a;

                    Radio192227$16(Radio192227 radio192227_1, AudioItem audioitem) {
                        this$0 = radio192227_1;
                        val$a = audioitem;
                    }

            @Override
            public final void onTrackInfo(TrackInfo trackinfo) {
                this$0.removeDialog(3);
                Radio192227.access$5000(this$0);
                this$0.trackInfoTitle = val$a.title;
                // A null TrackInfo still leads to the dialog, with artist, album and year blank;
                // the title and description always come from the AudioItem, and the Shoutcast
                // field is always cleared.
                if (trackinfo != null) {
                    this$0.trackInfoArtist = trackinfo.artist;
                    this$0.trackInfoAlbum = trackinfo.album;
                    this$0.trackInfoYear = trackinfo.year;
                } else {
                    this$0.trackInfoArtist = "";
                    this$0.trackInfoAlbum = "";
                    this$0.trackInfoYear = "";
                }
                this$0.trackInfoShoutcast = "";
                this$0.trackInfoDescription = val$a.description;
                Radio192227.access$4800(this$0);
                this$0.showingTrackInfo = true;
                Radio192227.access$5200(this$0);
                this$0.showDialog(2);
            }
}
