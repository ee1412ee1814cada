/*
 * Forwards the stream info result for one audio item to the activity's onSuccessGetStreamInfo.
 * Status codes -3 and -1 store the response text in the activity's lastBadHtml, and any other code
 * is ignored.
 */
package com.ralronex.narodnamuzika;

    // Receives the stream info result for an audio item
    final class Radio192192$15 implements StreamInfoTask.ResultListener {
        final Radio192192 activity;
        final AudioItem item;

        Radio192192$15(Radio192192 activity, AudioItem item)
        { this.activity = activity; this.item = item; }

        @Override
        public void onResult(TrackResult result) { activity.onSuccessGetStreamInfo(item, result); }

        @Override
        public void onStatus(String response, int code) {
            switch(code) {
                case -3 :
                case -1 :
                   // A later -3 or -1 response overwrites the stored text.
                   activity.lastBadHtml = response;
                   break;
                 default:
                   break;
                }
            }

        }
