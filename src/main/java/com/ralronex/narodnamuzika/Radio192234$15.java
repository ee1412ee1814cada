/*
 * Listener for an AudioItem's track lookup: a resolved track is passed with the item to
 * Radio192234.access$2900, and messages with error code -3 or -1 are stored in the activity's
 * lastBadHtml.
 */
package com.ralronex.narodnamuzika;

// Receives track lookup results for an audio item.
final class Radio192234$15 implements TrackReader.TrackListener {
  final Radio192234 activity;
  final AudioItem item;

  Radio192234$15(Radio192234 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackResolved(TrackResult track) {
    Radio192234.access$2900(activity, item, track);
  }

  @Override
  public final void onErrorMessage(String errorMessage, int errorCode) {
    switch (errorCode) {
    case -3:
    case -1:
      activity.lastBadHtml = errorMessage;
      break;
    default:
      break;
    }
  }
}
