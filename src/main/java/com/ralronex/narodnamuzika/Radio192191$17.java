/*
 * Same display path as the info listener, but with no info: only the item's title and description
 * are filled, and the other fields are blanked. Here access$5200 runs before the fields are set,
 * not after.
 */
package com.ralronex.narodnamuzika;

final class Radio192191$17
    implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog( 3 );
        Radio192191.access$5000( radio );
        Radio192191.access$5200( radio );
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio192191.access$4800( radio );
        radio.showingTrackInfo = true;
        radio.showDialog( 2 );
    }

    final Radio192191 radio;
    final AudioItem item;

    Radio192191$17( Radio192191 radio2, AudioItem item1 )
    {
        radio = radio2;
        item = item1;
    }
}
