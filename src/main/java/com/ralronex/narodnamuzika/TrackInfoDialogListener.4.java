/*
 * Once track info arrives for an AudioItem, removes dialog 3, fills the owner's trackInfo fields,
 * sets showingTrackInfo and shows dialog 2.
 */
package com.ralronex.narodnamuzika;

final class TrackInfoDialogListener implements TrackInfoListener {
    TrackInfoDialogListener(Radio192121 owner, AudioItem audioitem)
    {
        radio = owner;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        Radio192121.access$5000(radio);
        radio.trackInfoTitle = item.title;
        // A null TrackInfo leaves artist, album and year as empty strings rather than null, while
        // the title and description always come from the item.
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
        radio.trackInfoDescription = item.description;
        Radio192121.access$4800(radio);
        radio.showingTrackInfo = true;
        Radio192121.access$5200(radio);
        radio.showDialog(2);
    }

    final Radio192121 radio;
    final AudioItem item;
}
