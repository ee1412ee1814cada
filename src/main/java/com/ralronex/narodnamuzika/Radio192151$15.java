/*
 * Forwards a stream info result for one AudioItem to its Radio192151 owner through showTrackInfo.
 */
package com.ralronex.narodnamuzika;

	final class Radio192151$15
		implements StreamInfoTask.ResultListener
	{

		@Override
		public final void onResult(final TrackResult res)
		{
			owner.showTrackInfo(item, res);
		}

		@Override
		public final void onError(final String errorMessage, final int errorCode)
		{
			switch (errorCode)
			{
	        	// For error codes -3 and -1 the message is kept in owner.lastBadHtml. All other
	        	// codes are ignored.
	        	case -3:
	        	case -1:
	        		owner.lastBadHtml = errorMessage;
	        		break;
	        	
	        	default:
	        		break;
			}  
		}

		final Radio192151 owner;
		private final AudioItem item;

		Radio192151$15(final Radio192151 paramRadio192151, 
					   final AudioItem item)
		{
			owner = paramRadio192151;
			this.item = item;
		}
	}
