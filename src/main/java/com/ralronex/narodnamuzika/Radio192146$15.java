/*
 * Receives the outcome of a track info request for one audio item: a result goes to the owner's
 * showTrackInfo with that item, and error text is kept only for result types -1 and -3.
 */
package com.ralronex.narodnamuzika;

final class Radio192146$15 implements TrackInfoRequest.ResultListener {

	final Radio192146 owner;
	final /* synthetic */ AudioItem val$audioItem;

	Radio192146$15(Radio192146 radio192146, AudioItem audioitem) {
		owner = radio192146;
		val$audioItem = audioitem;
	}

	@Override
	public final void onResult(TrackResult result) {
		owner.showTrackInfo(val$audioItem, result);
	}

	@Override
	public final void onError(String error, int resultType) {
		switch (resultType) {
			case -1:
			case -3:
				owner.lastBadHtml = error;
				break;
		}
	}

}
