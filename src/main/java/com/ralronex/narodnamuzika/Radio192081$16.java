/*
 * Track-info callback for one audio item. It removes dialog 3 and resets the radio's track-info
 * fields. Title and description come from the item; artist, album and year come from info, or are
 * blank when info is null. The fields are then saved and dialog 2 is shown.
 */
package com.ralronex.narodnamuzika;

final class Radio192081$16 implements TrackInfoListener {
	final Radio192081 radio;
	final AudioItem item;

	Radio192081$16(Radio192081 aMusicRadio, AudioItem anItem) {
		super();
		radio = aMusicRadio;
		item = anItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);

		radio.initTrackInfo();

		radio.trackInfoTitle = item.title;

		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.ensureTrackInfoNotNull();

		radio.showingTrackInfo = true;

		radio.saveTrackInfo();        
		radio.showDialog(2);
	}
}
