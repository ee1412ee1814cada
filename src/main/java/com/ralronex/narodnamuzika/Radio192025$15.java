/*
 * Result listener bound to one radio and item: a track result is passed on to the radio together
 * with the item, and a failure with code -3 or -1 keeps its HTML in lastBadHtml.
 */
package com.ralronex.narodnamuzika;

final class Radio192025$15 implements StreamInfoTask.ResultListener {
      final Radio192025 radio;
      final AudioItem item;

      Radio192025$15(Radio192025 radio, AudioItem item) {
         this.radio = radio;
         this.item = item;
      }

      @Override
      public final void onTrackResult(TrackResult trackResult) {
         Radio192025.access$2900(radio, item, trackResult);
      }

      @Override
      public final void onFailure(String html, int result) {
         switch (result) {
            case -3:
            case -1:
               radio.lastBadHtml = html;
         }

      }
   }
