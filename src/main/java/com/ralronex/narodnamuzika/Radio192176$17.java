package com.ralronex.narodnamuzika;

final class Radio192176$17 implements Runnable {
	final Radio192176 outer;
	final AudioItem item;

	Radio192176$17(Radio192176 param, AudioItem item) {
		this.outer = param;
		this.item  = item;
	}

	@Override
	public final void run() {

		final Radio192176 outer = this.outer;
		final AudioItem item = this.item;

		// Dismiss and remove the progress dialog
		outer.removeDialog(3);
		// Clear previous track info and other fields
		outer.clearTrackInfo();
		// Hide track info panel
		outer.hideTrackInfoPanel();
		// Set new track info
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		// Show the info in the track info dialog
		outer.showingTrackInfo = true;
		// The fields are filled in and the views updated before the dialog opens, so the dialog
		// shows current values.
		outer.showDialog(2);
	}
}
