/*
 * Handles the track info that arrives for an audio item: it removes the progress dialog, fills the
 * activity's track-info fields from the item and the info, refreshes the views and shows the
 * track-info dialog.
 */
package com.ralronex.narodnamuzika;

final class Radio192106$16 implements TrackInfoListener {
  final Radio192106 outer;
  final AudioItem item;
  
  Radio192106$16(Radio192106 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onTrackInfo( final TrackInfo info )
  {
    outer.removeDialog( 3 );    // progress dialog
    outer.resetTrackInfoState();

    outer.trackInfoTitle = item.title;
    // A null info leaves artist, album and year blank rather than null.
    if( info != null )
    {
      outer.trackInfoArtist = info.artist;
      outer.trackInfoAlbum = info.album;
      outer.trackInfoYear = info.year;
    }
    else
    {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;

    outer.updateTrackInfoViews();

    outer.showingTrackInfo = true;
    outer.dismissTrackInfoProgress();
    outer.showDialog( 2 );    // track info dialog
  }}
