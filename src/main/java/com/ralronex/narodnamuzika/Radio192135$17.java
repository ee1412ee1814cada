/*
 * Shows track info for an item from its own title and description alone, clearing the artist,
 * album, year and shoutcast fields after removing dialog 3 and refreshing the menu, and ends by
 * showing dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192135$17 implements Runnable {
 final Radio192135 radio;
 final AudioItem item;
 Radio192135$17(final Radio192135 radio, final AudioItem item) {
  this.radio = radio;
  this.item = item;
 }
 
 @Override
 @SuppressWarnings("deprecation")
public final void run() {
	  radio.removeDialog(3);
	  Radio192135.hideRefreshAction(radio);
		Radio192135.updateMenuItems(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio192135.refreshTrackInfo(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
