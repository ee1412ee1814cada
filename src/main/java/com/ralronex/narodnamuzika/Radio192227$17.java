/*
 * Fills the same track-info fields and shows the same dialog as the TrackInfoListener path, but
 * with no TrackInfo: only the title and description come from the AudioItem, and artist, album,
 * year and Shoutcast are blank.
 */
package com.ralronex.narodnamuzika;

///////////////////////////////////////////////////////////////////////////
// Track info to show if it can't be obtained
///////////////////////////////////////////////////////////////////////////
final class Radio192227$17 implements Runnable {
                    final Radio192227 this$0;
                    final AudioItem val$a;

                    Radio192227$17(Radio192227 radio192227_1, AudioItem audioitem) {
                        this$0 = radio192227_1;
                        val$a = audioitem;
                    }

                @Override
                public final void run() {
                    this$0.removeDialog(3);
                    Radio192227.access$5000(this$0);
                    // Unlike the listener path, access$5200 is called here before the fields are
                    // filled rather than after.
                    Radio192227.access$5200(this$0);
                    this$0.trackInfoTitle = val$a.title;
                    this$0.trackInfoArtist = "";
                    this$0.trackInfoAlbum = "";
                    this$0.trackInfoYear = "";
                    this$0.trackInfoShoutcast = "";
                    this$0.trackInfoDescription = val$a.description;
                    Radio192227.access$4800(this$0);
                    this$0.showingTrackInfo = true;
                    this$0.showDialog(2);
                }
}
