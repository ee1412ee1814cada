/*
 * Receives a track lookup's callbacks for one audio item on behalf of the activity. Status texts
 * with codes -3 or -1 are stored in statusMessage and all other codes are ignored. The final
 * result is passed, together with the item, to an activity method.
 */
package com.ralronex.narodnamuzika;

final class Radio192100$15 implements TrackLookup.ResultListener {
    final AudioItem audioItem;

    final Radio192100 activity;

    Radio192100$15(Radio192100 radio192100, AudioItem audioitem) {
        super();
        this.activity = radio192100;
        this.audioItem = audioitem;
    }

    @Override
    public final void onStatus(String s, int i) {
        switch (i) {
	        case -3:
	        case -1:
	        	activity.statusMessage = s;
	        	break;

	        default:
	        	break;
        }
    }

    @Override
    public final void onResult(TrackResult trackresult) {
        Radio192100.access$2900(activity, audioItem, trackresult);
    }
    
}
