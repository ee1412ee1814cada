/*
 * Fills the owner's track info fields for one audio item from the details it receives, then shows
 * dialog 2 after removing dialog 3. Artist, album and year fall back to empty strings when the
 * details are null.
 */
package com.ralronex.narodnamuzika;

final class Radio192130$16 implements TrackInfoListener {
	final Radio192130 owner;
	final AudioItem item;
	
	Radio192130$16(Radio192130 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onDetails(TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		Radio192130.access$5000(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		// Cleared in every case, even when details were found.
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Radio192130.access$4800(this.owner);
		this.owner.showingTrackInfo = true;
		Radio192130.access$5200(this.owner);
		this.owner.showDialog(2);
	}
}
