/*
 * Runnable that shows dialog 2 for an item without looked-up details. It removes dialog 3 and
 * calls the activity's helpers. It then takes the title and description from the item and leaves
 * the artist, album, year and shoutcast fields empty.
 */
package com.ralronex.narodnamuzika;

  final class Radio192222$17 implements Runnable {
     final Radio192222 this$0;
     final AudioItem val$item;
     
     Radio192222$17(Radio192222 radio192222, AudioItem audioitem) {
        this$0 = radio192222;
        val$item = audioitem;
     }
     
     @Override
     public final void run() {
        this$0.removeDialog(3);
        Radio192222.access$5000(this$0);
        Radio192222.access$5200(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Radio192222.access$4800(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
     }
  }
