/*
 * Shows track details without looked-up info: removes dialog 3, ends the loading state and hides
 * the info views, then takes the name and description from the track, blanks title, subtitle,
 * details and note, refreshes the views and shows dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192067$17 implements Runnable {
	final Radio192067 radio;
	final AudioItem track;
	
	Radio192067$17(Radio192067 radio, AudioItem track) {
		this.radio = radio;
		this.track = track;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio192067.dismissLoadingState(radio);
		Radio192067.hideTrackInfoViews(radio);
		radio.aboutTrackName = track.name;
		// clear the track info texts
		radio.aboutTrackTitle = "";
		radio.aboutTrackSubtitle = "";
		radio.aboutTrackDetails = "";
		radio.aboutTrackNote = "";
		radio.aboutTrackDescription = track.description;
		radio.updateTrackViews();
		radio.trackInfoPending = true;
		radio.showDialog(2);
	}

}
