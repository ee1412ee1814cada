/*
 * Passes the result of a stream lookup for one audio item back to the radio activity; on an error
 * with status -1 or -3 it stores the failing URL in lastHtml.
 */
package com.ralronex.narodnamuzika;

final class AudioItemResolveListener implements StreamInfoTask.ResultListener {
  final Radio192213 radio;
  final AudioItem item;

  AudioItemResolveListener(Radio192213 app, AudioItem item) {
    this.radio = app;
    this.item = item;
  }

  @Override
  public final void onResolved(TrackResult results) {
    Radio192213.handleResolvedStream(radio, item, results);
  }

  @Override
  public final void onResolveError(String url, int status) {
    switch (status) {
    case -3: 
    case -1:
      radio.lastHtml = url;
      break;
    }
  }
}
