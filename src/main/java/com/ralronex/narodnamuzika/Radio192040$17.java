/*
 * Shows track info for one audio item using only its own title and description: it removes dialog
 * 3, leaves artist, album, year and trackInfoShoutcast empty, and shows dialog 2. Unlike
 * Radio192040$16, it calls access$5200 before setting the fields.
 */
package com.ralronex.narodnamuzika;

final class Radio192040$17 implements Runnable {
    final Radio192040 this$0;
    final AudioItem val$item;
    
    Radio192040$17(final Radio192040 radio, final AudioItem item) {
        this.this$0 = radio;
        this.val$item = item;
    }
    
    @Override
    public final void run() {
        this$0.removeDialog(3);
        Radio192040.access$5000(this$0);
        Radio192040.access$5200(this$0);
        this$0.trackInfoTitle = this.val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = this.val$item.description;
        Radio192040.access$4800(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
