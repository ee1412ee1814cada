/*
 * Passes a TrackInfoTask outcome for one AudioItem back to radio: a result goes to showTrackInfo,
 * while error codes -3 and -1 store the error text in lastBadHtml.
 */
package com.ralronex.narodnamuzika;

final class Radio192098$15 implements TrackInfoTask.ResultListener {
   final Radio192098 radio;
   final AudioItem item;

   Radio192098$15(Radio192098 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onResult(TrackResult result) {
	   radio.showTrackInfo(this.item, result);
   }

   @Override
   public final void onError(String error, int errorCode) {
      // Case -3 falls through into -1; every other code is ignored.
      switch(errorCode) {
         case -3:
         case -1:
           radio.lastBadHtml = error;
         default:
      }
   }
}
