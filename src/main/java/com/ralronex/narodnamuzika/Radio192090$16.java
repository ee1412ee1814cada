/*
 * Fills the Radio192090 track-info fields for one audio item, then shows dialog 2. It removes
 * dialog 3 first, takes title and description from the item, and artist, album and year from the
 * TrackInfo, using empty strings when the TrackInfo is null; the shoutcast field is always
 * cleared.
 */
package com.ralronex.narodnamuzika;

final class Radio192090$16 implements TrackInfoCallback {
    final Radio192090 this$0;
    final AudioItem val$audioItem;
    
    Radio192090$16(Radio192090 radio, AudioItem audioItem){
	this.this$0=radio;
	this.val$audioItem=audioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo ti){
	this.this$0.removeDialog(3);        
        Radio192090.access$5000(this.this$0);
        
	this.this$0.trackInfoTitle=this.val$audioItem.title;
        
        if (ti != null) {
	    this.this$0.trackInfoArtist=ti.artist;
	    this.this$0.trackInfoAlbum=ti.album;
	    this.this$0.trackInfoYear=ti.year;
            } else {
		this.this$0.trackInfoArtist="";
		this.this$0.trackInfoAlbum="";
		this.this$0.trackInfoYear="";
        }
        
	this.this$0.trackInfoShoutcast="";
	this.this$0.trackInfoDescription=this.val$audioItem.description;

        Radio192090.access$4800(this.this$0);
        this.this$0.showingTrackInfo=true;
        Radio192090.access$5200(this.this$0);
        this.this$0.showDialog(2);
    }
}
