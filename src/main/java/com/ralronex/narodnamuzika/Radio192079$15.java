/*
 * Receives a track result for one AudioItem on behalf of a Radio192079: a result goes, with the
 * owner and item, to access$2900. Error codes -3 and -1 store the returned html in the owner's
 * lastFailedHtml, and any other code is ignored.
 */
package com.ralronex.narodnamuzika;

//Anonymous class implementing the ResultListener interface
final class Radio192079$15 implements TrackResultFetcher.ResultListener
{
     final Radio192079 owner;
      final AudioItem item;
      Radio192079$15(Radio192079 radio192079, AudioItem audioItem)
    {
        owner = radio192079;
        item = audioItem;
    }

    @Override
	public final void onResult(TrackResult result)
    {
        Radio192079.access$2900(owner, item, result);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        switch(errorCode)
        {
        case -3: 
        case -1: 
            owner.lastFailedHtml = html;
            break;
        }
    }

}
