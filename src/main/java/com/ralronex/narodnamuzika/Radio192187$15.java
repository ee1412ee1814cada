/*
 * StreamInfoTask listener for one AudioItem: track results go to the radio together with that
 * item, and a status of -3 or -1 keeps the given HTML in radio.lastBadHtml.
 */
package com.ralronex.narodnamuzika;

final class Radio192187$15 implements StreamInfoTask.TrackListener
{
	final Radio192187 radio;
	final AudioItem item;

	Radio192187$15( final Radio192187 radio, final AudioItem item )
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackResult( TrackResult trackResult )
	{
		Radio192187.access$2900( radio, item, trackResult );
	}

	@Override
	public final void onStatus( String html, int status )
	{
		switch ( status )
		{
			case -3:
			case -1:
				radio.lastBadHtml = html;
				break;

			default:
				break;
		}
	}
}
