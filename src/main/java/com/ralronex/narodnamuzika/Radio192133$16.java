/*
 * Receives track info for one AudioItem and fills the owning Radio192133's track-info fields from
 * the item's title and description, plus artist, album and year when info is present, or empty
 * strings when it is null. It then removes dialog 3, calls fetchTrackInfo, marks the info as
 * showing, disables the list view and shows dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192133$16 implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.getListView().setEnabled(true);
        radio.trackInfoTitle = audioItem.title;
        if (trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;
        radio.fetchTrackInfo();
        radio.showingTrackInfo = true;
        radio.getListView().setEnabled(false);
        radio.showDialog(2);
    }

    final Radio192133 radio;
    final AudioItem audioItem;

    Radio192133$16(Radio192133 radio192133, AudioItem audioitem)
    {
        radio = radio192133;
        audioItem = audioitem;
    }
}
