/*
 * Shows track info built only from the item's title and description. It blanks artist, album, year
 * and shoutcast, closes dialog 3, refreshes the views, then prepares and shows dialog 2.
 */
package com.ralronex.narodnamuzika;

final class ShowTrackInfoRunnable implements Runnable
{
	final Radio192026 radio;

	final AudioItem item;

	ShowTrackInfoRunnable(final Radio192026 p_radio, final AudioItem p_item)
	{
		radio = p_radio;
		item = p_item;
	}

	@Override
	public final void run()
	{
		final Radio192026 radio = this.radio;
		radio.removeDialog(3);
		Radio192026.clearTrackInfoState(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio192026.refreshTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		Radio192026.prepareTrackInfoDialog(radio);
		radio.showDialog(2);
		return;
	}
}
