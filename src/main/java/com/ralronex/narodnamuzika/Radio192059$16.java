/*
 * Fills the activity's track-info fields once track info has loaded, then shows dialog 2 after
 * removing dialog 3. Title and description come from the AudioItem, while artist, album and year
 * come from the TrackInfo. The shoutcast field is always cleared.
 */
package com.ralronex.narodnamuzika;

final class Radio192059$16 implements TrackInfoCallback {
	final Radio192059 radio;
	final AudioItem item;
	
	Radio192059$16(final Radio192059 outer, final AudioItem item) {		
		this.radio = outer;
		this.item = item;
	}

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        radio.removeDialog(3);
        Radio192059.resetTrackInfoState(radio);
        // Show what we have.
        radio.trackInfoTitle = item.title;
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            // A null TrackInfo gives empty strings, so values from an earlier track are not shown.
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";                            
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio192059.updateTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        Radio192059.clearPendingTrackInfo(radio);
        radio.showDialog(2);
    }
}
