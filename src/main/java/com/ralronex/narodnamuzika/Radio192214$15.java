/*
 * Track listener for one item: a result goes with the item to the radio's access$2900, and for
 * error codes -3 and -1 the error string is kept as the radio's lastTrackInfoHtml.
 */
package com.ralronex.narodnamuzika;

final class Radio192214$15
implements StreamInfoTask.TrackListener
{
  final Radio192214 radio;
  final AudioItem item;
  
  Radio192214$15(Radio192214 radio, AudioItem item) {
  	this.radio = radio;
  	this.item = item;
  }

  @Override
  public final void onResult(TrackResult trackResult) {
    Radio192214.access$2900(radio, item, trackResult);
  }

  @Override
  public final void onError(String string, int n) {
    switch (n) {
      case -3: 
      case -1: {
        radio.lastTrackInfoHtml = string;
      }
    }
  }
}
