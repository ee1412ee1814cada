/*
 * Called when track info arrives for one item: it removes dialog 3, fills the activity's
 * track-info fields from the item and the info, and opens dialog 2. A null info sets artist, album
 * and year to empty strings, so values from an earlier track are not shown.
 */
package com.ralronex.narodnamuzika;

final class Radio192153$16 implements TrackInfoListener {

	private final AudioItem item;
	private final Radio192153 radio;

	Radio192153$16(final Radio192153 radio, final AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		this.radio.removeDialog(3);
		this.radio.hideRefreshAction();
		this.radio.trackInfoTitle = this.item.title;
		if (info != null) {
			this.radio.trackInfoArtist = info.artist;
			this.radio.trackInfoAlbum = info.album;
			this.radio.trackInfoYear = info.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}

		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;

		// The fields are all set before the views are updated and the dialog is prepared and
		// shown, so those calls see this item's values.
		this.radio.updateTrackInfoViews();

		this.radio.showingTrackInfo = true;
		this.radio.prepareTrackInfoDialog();
		this.radio.showDialog(2);
	}
}
