/*
 * Shows track info using only the item's title and description, blanking every other field, then
 * replaces dialog 3 with dialog 2 and marks track info as showing.
 */
package com.ralronex.narodnamuzika;

final class Radio192115$17 implements Runnable
{
    final Radio192115 radio;
    final AudioItem item;
    
    Radio192115$17(Radio192115 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio192115.access$5000(radio);
        Radio192115.access$5200(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        
        Radio192115.access$4800(radio);
        
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
