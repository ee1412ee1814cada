/*
 * Listens to a StreamInfoTask for one AudioItem. A result is passed with the item to
 * owner.broadcastTrackDownloadingStatus, and for error codes -3 and -1 the response text is kept
 * in owner.lastBadHtml.
 */
package com.ralronex.narodnamuzika;

final class Radio192050$15 implements StreamInfoTask.ResultListener
{
	final Radio192050 owner;
	final AudioItem item;
	
	Radio192050$15(Radio192050 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackResult result)
	{
		owner.broadcastTrackDownloadingStatus(item, result);
	}
	
	@Override
	public final void onError(String html, int errcode)
	{
		// запомнить текст ответа только для этих кодов ошибок
		switch(errcode)
		{
			case -3 :
			case -1 :
				owner.lastBadHtml = html;
				break;
		}
	}

}
