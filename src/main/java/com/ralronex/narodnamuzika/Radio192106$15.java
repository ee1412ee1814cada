package com.ralronex.narodnamuzika;

/**
 * Listener for a track search on an audio item: passes the result on to the
 * activity and keeps the message of certain errors.
 */
final class Radio192106$15  implements TrackSearch.ResultListener {
  final Radio192106 outer;
  final AudioItem item;
  
  Radio192106$15(Radio192106 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onResult( final TrackResult result )
  {
    outer.showTrackInfo( item, result );
  }

  @Override
  public final void onError( String msg, int errCode )
  {
    // keep the message of errors -1 and -3
    switch( errCode )
    {
      case -1:
      case -3:
        outer.lastBadHtml = msg;
        break;
    }
  }}
