/*
 * Shows the track-info dialog for an item using only its own title and description.
 */
package com.ralronex.narodnamuzika;

final class Radio192094$17
	implements Runnable
{
	Radio192094$17( Radio192094 radio192094, AudioItem t )
	{
		super();
		radio = radio192094;
		orphan = t;
	}

	@Override
	public final void run()
	{
		// Runs the same steps as the TrackInfoListener callback's null branch, so every field
		// other than title and description is empty.
		radio.removeDialog( 3 );
		radio.clearTrackInfo();
		radio.trackInfoTitle = orphan.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = orphan.description;
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog( 2 );
	}

	final Radio192094 radio;
	final AudioItem orphan;
}
