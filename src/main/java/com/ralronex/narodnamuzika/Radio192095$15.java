/*
 * Forwards the stream-info result for one AudioItem to Radio192095.access$2900; for error codes -1
 * or -3 it keeps the message in radio.lastBadHtml.
 */
package com.ralronex.narodnamuzika;

final class Radio192095$15 implements StreamInfoTask.ResultListener
{
   final Radio192095 radio;
   final AudioItem item;
 
   Radio192095$15(Radio192095 radio, AudioItem item)
   {
      super();
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onResult(TrackResult result)
   {
      Radio192095.access$2900(radio, item, result);
   }

   @Override
   public final void onError(String errMsg, int code)
   {
      switch (code)
      {
         // Case -1 falls through to -3, and every other code is ignored.
         case -1:  
         case -3:  radio.lastBadHtml = errMsg;
      }
   }  
}
