package com.ralronex.narodnamuzika;

/* prazen TrackInfo vo sluchai ako ne se najde nishto */
final class TrackDetailsFallbackTask implements Runnable {
    private final Radio192188 radio;
    private final AudioItem item;

    TrackDetailsFallbackTask(Radio192188 context, AudioItem item) {
	this.radio = context;
	this.item = item;
    }

    /**
     * Same result as TrackDetailsShowListener with null info.
     */
    @Override
    public final void run() {
	radio.removeDialog(3);
	radio.stopRefreshIndicator();
	radio.trackInfoTitle = item.title;
	radio.trackInfoArtist = "";
	radio.trackInfoAlbum = "";
	radio.trackInfoYear = "";
	radio.trackInfoShoutcast = "";
	radio.trackInfoDescription = item.description;
	radio.updateTrackInfoViews();
	radio.showingTrackInfo = true;
	radio.prepareTrackInfoDialog();
	radio.showDialog(2);
    }
}
