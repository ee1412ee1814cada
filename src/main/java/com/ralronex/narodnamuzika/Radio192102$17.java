/*
 * Runnable that shows track info for the captured item without any lookup data. It removes dialog
 * 3, makes its access calls, keeps only the item's title and description, blanks the other fields,
 * and opens dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192102$17
	implements Runnable
{

    Radio192102$17(Radio192102 radio192102, AudioItem audioitem)
    {
        outer = radio192102;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Radio192102.access$5000(outer);
        Radio192102.access$5200(outer);
        outer.trackInfoTitle = val$item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = val$item.description;
        Radio192102.access$4800(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Radio192102 outer;
    final AudioItem val$item;
}
