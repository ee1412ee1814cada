package com.ralronex.narodnamuzika;

/**
 * Forwards track lookup results to the activity and keeps the error message.
 */
final class Radio192222$15 implements TrackLookup.TrackListener {
    final Radio192222 this$0;
    final AudioItem val$item;
    
    Radio192222$15(Radio192222 radio192222, AudioItem audioitem) {
       this$0 = radio192222;
       val$item = audioitem;
    }
    
    @Override
    public final void onError(String message, int errorCode) {
       // Only errors -1 and -3 keep their message; every other code is ignored.
       switch (errorCode) {
         case -1:
         case -3: // fall through
            this$0.errorMessage = message;
            break;
       }
    }
    
    @Override
    public final void onResult(TrackResult result) {
       // Result handling is left to the activity, together with the item it was requested for.
       Radio192222.access$2900(this$0, val$item, result);
    }
 }
