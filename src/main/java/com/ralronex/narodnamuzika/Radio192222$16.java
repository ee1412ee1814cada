/*
 * Callback that runs once track info arrives. It removes dialog 3 and fills the activity's track
 * info fields with the item's title and description, plus the artist, album and year from the
 * info. It clears the shoutcast field, calls the activity's helpers and shows dialog 2.
 */
package com.ralronex.narodnamuzika;

/**
 * Shows the track info dialog with the retrieved details.
 */
  final class Radio192222$16 implements TrackInfoCallback {
     final Radio192222 this$0;
     final AudioItem val$item;
     
     Radio192222$16(Radio192222 radio192222, AudioItem audioitem) {
        this$0 = radio192222;
        val$item = audioitem;
     }
     
     @Override
     public final void onTrackInfo(TrackInfo info) {
        this$0.removeDialog(3);
        Radio192222.access$5000(this$0);
        this$0.trackInfoTitle = val$item.title;
        // A null info still shows the dialog, with an empty artist, album and year.
        if (info != null) {
           this$0.trackInfoArtist = info.artist;
           this$0.trackInfoAlbum = info.album;
           this$0.trackInfoYear = info.year;
        }
        else {
           this$0.trackInfoArtist = "";
           this$0.trackInfoAlbum = "";
           this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Radio192222.access$4800(this$0);
        this$0.showingTrackInfo = true;
        Radio192222.access$5200(this$0);
        this$0.showDialog(2);
     }
  }
