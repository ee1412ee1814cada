/*
 * Opens the track info dialog for an item without any lookup result, showing only the item's title
 * and description. It does the same as the null-result case in Radio192134$16, first closing the
 * progress dialog and clearing earlier info.
 */
package com.ralronex.narodnamuzika;

final class Radio192134$17
    implements Runnable
{

    Radio192134$17(Radio192134 radio192134, AudioItem audioitem )
    {
        radio = radio192134;
        item = audioitem;
    }

    @Override
    public final void run()
    {
    	// 3: track info progress dialog, 2: track info dialog
    	radio.removeDialog(3);
    	radio.clearTrackInfo();
    	radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
    	radio.updateTrackInfoViews();
    	radio.showingTrackInfo = true;
    	radio.prepareTrackInfoDisplay();
        radio.showDialog(2);
    }

    final Radio192134 radio;
    final AudioItem item;
}
