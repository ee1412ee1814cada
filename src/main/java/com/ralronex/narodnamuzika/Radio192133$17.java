/*
 * Runnable that shows track info for one AudioItem without lookup data: it removes dialog 3, fills
 * the owning Radio192133's fields from the item's title and description with empty artist, album,
 * year and shoutcast values, calls fetchTrackInfo, leaves the list view disabled and shows dialog
 * 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192133$17
    implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.getListView().setEnabled(true);
        radio.getListView().setEnabled(false);
        radio.trackInfoTitle = audioItem.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;
        radio.fetchTrackInfo();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio192133 radio;
    final AudioItem audioItem;

    Radio192133$17(Radio192133 radio192133, AudioItem audioitem)
    {
        radio = radio192133;
        audioItem = audioitem;
        
    }
}
