/*
 * Passes stream info results to showTrackInfo for the given item, and stores the message text on
 * the radio when the status code is -3 or -1.
 */
package com.ralronex.narodnamuzika;

final class Radio192135$15 implements StreamInfoTask.ResultListener {
 Radio192135$15(final Radio192135 radio, final AudioItem item) {
  this.radio = radio;
  this.item = item;
 }
 
 final Radio192135 radio;
 final AudioItem item;
 
 @Override
 public final void onResult(TrackResult result) {
  Radio192135.showTrackInfo(radio, item, result);
 }
 
 @Override
 public final void onStatusChanged(String s, int statusCode) {
  switch (statusCode) {
			case -3:
			case -1:
				radio.lastBadHtml = s;
				break;
			default:
				break;
		}
 }
}
