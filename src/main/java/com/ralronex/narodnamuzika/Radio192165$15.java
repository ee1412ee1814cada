/*
 * Listens for one item's track lookup on behalf of its owner: each result is forwarded to the
 * owner's handleTrackResult with that item, and an error with code -3 or -1 stores its message in
 * the owner's lastBadHtml, while any other code is ignored.
 */
package com.ralronex.narodnamuzika;

final class Radio192165$15
	implements StreamInfoTask.TrackListener
{
	Radio192165$15(Radio192165 owner1, AudioItem audioitem) {
		super();
		outer = owner1;
		item = audioitem;
	}

	@Override
	public final void onResult(TrackResult trackresult)
	{
		outer.handleTrackResult(item, trackresult);
	}

	@Override
	public final void onError(String s, int i)
	{
		switch (i) {
		case -3:
		case -1:
			outer.lastBadHtml = s;
			break;
		default:
			break;
		}
	}

	private final Radio192165 outer;
	private final AudioItem item;
}
