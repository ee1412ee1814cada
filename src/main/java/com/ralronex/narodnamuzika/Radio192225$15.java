/*
 * A track info fetch callback bound to one radio and one item. A result opens the radio's track
 * info dialog for that item, error codes -3 and -1 record the URL in lastBadHtml, and other codes
 * are ignored.
 */
package com.ralronex.narodnamuzika;

final class Radio192225$15 implements TrackInfoFetcher.Callback {
  
  Radio192225$15(Radio192225 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onResult(TrackInfo trackInfo) {
    radio.showTrackInfoDialog(item, trackInfo);
    return;
  }

  @Override
  public final void onError(String url, int responseCode) {
    switch (responseCode) {
      case -3: 
      case -1:
        radio.lastBadHtml = url;
        break;
    }
    return;
  }
  
  final Radio192225 radio;
  final AudioItem item;
 
}
