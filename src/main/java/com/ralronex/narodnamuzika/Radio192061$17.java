/*
 * Shows track info for one AudioItem using only the item's own title and description, with artist,
 * album, year and shoutcast set empty, then removes dialog 3 and shows dialog 2. Unlike
 * Radio192061$16, it calls access$5200 before filling the fields.
 */
package com.ralronex.narodnamuzika;

final class Radio192061$17 implements Runnable
{
    final Radio192061 radio;
    final AudioItem item;
    Radio192061$17(Radio192061 radio, AudioItem item)
    {
    	this.radio = radio;
    	this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio192061.access$5000(radio);
        Radio192061.access$5200(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio192061.access$4800(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
