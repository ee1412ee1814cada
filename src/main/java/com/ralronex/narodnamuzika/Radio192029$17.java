/*
 * Runnable for a single AudioItem that shows track info with only the item's title and
 * description. It removes dialog 3, cancels the timeout and the request, and blanks the artist,
 * album, year and shoutcast fields. It then refreshes the text and shows dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192029$17 implements Runnable
{
	final Radio192029 outer;
    final AudioItem item;

    Radio192029$17(Radio192029 outer, AudioItem paramAudioItem)
    {
	this.outer = outer;
	item = paramAudioItem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.cancelTrackInfoTimeout();
        outer.clearTrackInfoRequest();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoText();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
