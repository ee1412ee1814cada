/*
 * When track info arrives, removes dialog 3, ends the loading state and fills the radio's
 * about-track fields from the info, or blanks them when info is null; the note is always blanked
 * and the description always comes from the track, before the views are refreshed and dialog 2 is
 * shown.
 */
package com.ralronex.narodnamuzika;

final class Radio192067$16 implements TrackInfoListener {
	final Radio192067 radio;
	final AudioItem track;
	
	Radio192067$16(Radio192067 radio, AudioItem track) {
		this.radio = radio;
		this.track = track;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		radio.removeDialog(3);
		Radio192067.dismissLoadingState(radio);
		radio.aboutTrackName = track.name;
		if (info != null) {
			radio.aboutTrackTitle = info.title;
			radio.aboutTrackSubtitle = info.subtitle;
			radio.aboutTrackDetails = info.details;
		}
		else {
			// reset title and subtitle when trackinfo was not found
			radio.aboutTrackTitle = "";
			radio.aboutTrackSubtitle = "";
			radio.aboutTrackDetails = "";
		}
		radio.aboutTrackNote = "";
		radio.aboutTrackDescription = track.description;
		radio.updateTrackViews();
		radio.trackInfoPending = true;
		Radio192067.hideTrackInfoViews(radio);
		// The track info views are hidden and trackInfoPending is set before the dialog is shown.
		radio.showDialog(2);
	}

}
