package com.ralronex.narodnamuzika;

// Passes the results of a track info query on to the radio activity
final class TrackLoadListener implements StreamInfoTask.ResultListener {
   /**
    * Forwards the result of a track query for one item to the radio activity.
    */
   final Radio192051     radio;
   final AudioItem       item;
   
   TrackLoadListener(Radio192051 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }
   
   /**
    * @param result    information about the retrieved track.
    */
   @Override
   public final void onResult(TrackResult result) {
      radio.showTrackInfo(item, result);
   }
   
   @Override
   public final void onError(String html, int state) {
      // The lookup failed: the waiting dialog closes with a toast (the empty result follows).
      new Radio192051.TrackInfoErrorRunnable(radio).run();
      switch (state) {
         // States -3 and -1 keep the offending HTML on the radio; every other state is ignored.
         case StreamInfoTask.ERROR_HTTP:
         case StreamInfoTask.ERROR_NO_STATUS:
            radio.lastBadHtml = html;
            break;
      }
   }

}
