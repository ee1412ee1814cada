/*
 * Forwards a track lookup's result, together with the captured AudioItem, to the Radio192066
 * activity.
 */
package com.ralronex.narodnamuzika;

final class Radio192066$15 implements TrackLookup.TrackListener
 {
       Radio192066$15(Radio192066 param1, AudioItem p) {
          radio = param1;
          item = p;
       }

    @Override
    public final void onResult(TrackResult result) {
       Radio192066.access$2900(radio, item, result);
    }

    @Override
    public final void onStatus(String html, int status) {
       switch(status) {
       // Only statuses -3 and -1 keep the HTML in lastBadHtml; each other status does nothing.
       case -3:
       case -1:
          radio.lastBadHtml = html;
       default:
       }
    }

   final Radio192066 radio;
   final AudioItem item;
}
