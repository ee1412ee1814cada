/*
 * Passes TrackLookup callbacks for one AudioItem to a Radio192144. Results go to the static
 * handleTrackResult, and status messages are stored in trackLookupError only for codes -3 and -1.
 */
package com.ralronex.narodnamuzika;

final class ShowTrackInfoListener implements TrackLookup.TrackListener {
  final Radio192144  activity;
  final AudioItem item;

  ShowTrackInfoListener(Radio192144 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(TrackResult result) {
    Radio192144.handleTrackResult(this.activity, this.item, result);
  }

  @Override
  public final void onStatus(String message, int code) {
    // only the error codes keep their message
    switch (code) {
      // Case -3 falls through to the same assignment as -1.
      case -3:
      case -1:
        this.activity.trackLookupError = message;
      default:
    }
  }
}
