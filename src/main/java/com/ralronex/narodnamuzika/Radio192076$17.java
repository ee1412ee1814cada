/*
 * Shows track info for the captured item without lookup data: it follows the same steps as
 * Radio192076$16 but with artist, album, year and shoutcast all empty, and calls access$5200
 * before the fields are set rather than after.
 */
package com.ralronex.narodnamuzika;

final class Radio192076$17 implements Runnable {
   final Radio192076 this$0;
   final AudioItem val$item;
 
   Radio192076$17(Radio192076 this$0, AudioItem item) {
     this.this$0 = this$0;
     this.val$item = item;
   }
 
   @Override
   public final void run() {
	 this.this$0.removeDialog(3);
	 Radio192076.access$5000(this.this$0);
	 Radio192076.access$5200(this.this$0);
	 this.this$0.trackInfoTitle = this.val$item.title;
	 this.this$0.trackInfoArtist = "";
	 this.this$0.trackInfoAlbum = "";
	 this.this$0.trackInfoYear = "";
	 this.this$0.trackInfoShoutcast = "";
	 this.this$0.trackInfoDescription = this.val$item.description;
	 Radio192076.access$4800(this.this$0);
	 this.this$0.showingTrackInfo = true;
	 this.this$0.showDialog(2);
   }
 }
