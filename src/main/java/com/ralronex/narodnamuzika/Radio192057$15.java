/*
 * A listener bound to one audio item passes downloaded track info to the owner's handler; on
 * failure codes -3 or -1, it stores the given page as the owner's last track-info HTML.
 */
package com.ralronex.narodnamuzika;

final class Radio192057$15 implements TrackInfoDownloader.Listener {
	private final Radio192057 outer;
	private final AudioItem item;

	Radio192057$15(final Radio192057 owner, final AudioItem item) {
		this.outer = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoDownloaded(DownloadedTrackInfo trackInfo) {
		outer.handleDownloadedTrackInfo(item, trackInfo);
	}

	@Override
	public final void onDownloadFailed(String previousHtml, int status) {
		// Every other failure code leaves lastTrackInfoHtml unchanged.
		switch (status) {
		case -3:
		case -1:
			// keep the previously downloaded page
			outer.lastTrackInfoHtml = previousHtml;
			break;
		default:
			break;
		}
	}
}
