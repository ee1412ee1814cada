/*
 * Shows the track info dialog for one item using only its title and description, with the other
 * fields cleared, after removing dialog 3.
 */
package com.ralronex.narodnamuzika;

final class Radio192130$17 implements Runnable {
	final Radio192130 owner;
	final AudioItem item;
	
	Radio192130$17(Radio192130 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Radio192130.access$5000(this.owner);
		// Called here before the fields are set, whereas Radio192130$16 calls it after setting
		// them.
		Radio192130.access$5200(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Radio192130.access$4800(this.owner);
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
