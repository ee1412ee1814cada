/*
 * Shows dialog 2 for one audio item without looked-up details: after removing dialog 3 it takes
 * title and description from the item, blanks artist, album, year and shoutcast, and sets
 * showingTrackInfo before showing the dialog.
 */
package com.ralronex.narodnamuzika;

final class Radio192090$17 implements Runnable {
    final Radio192090 this$0;
    final AudioItem val$audioItem;
    
    Radio192090$17(Radio192090 radio, AudioItem audioItem){
	this.this$0=radio;
	this.val$audioItem=audioItem;
    }
    
    @Override
    public final void run(){
	this.this$0.removeDialog(3);
        Radio192090.access$5000(this.this$0);
        Radio192090.access$5200(this.this$0);
        
	this.this$0.trackInfoTitle=this.val$audioItem.title;
	this.this$0.trackInfoArtist="";
	this.this$0.trackInfoAlbum="";
	this.this$0.trackInfoYear="";
	this.this$0.trackInfoShoutcast="";
	this.this$0.trackInfoDescription=this.val$audioItem.description;

        Radio192090.access$4800(this.this$0);
        this.this$0.showingTrackInfo=true;
        this.this$0.showDialog(2);
    }
}
