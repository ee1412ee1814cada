/*
 * Shows the track-info dialog for an audio item with only its title and description filled,
 * leaving artist, album, year and the Shoutcast field empty, after closing the progress dialog.
 */
package com.ralronex.narodnamuzika;

final class Radio192106$17 implements Runnable {
  final Radio192106 outer;
  final AudioItem item;
  
  Radio192106$17(Radio192106 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }
 
  @Override
  public final void run()
  {
    outer.removeDialog( 3 );    // progress dialog
    outer.resetTrackInfoState();
    outer.dismissTrackInfoProgress();

    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    
    outer.updateTrackInfoViews();

    outer.showingTrackInfo = true;
    outer.showDialog( 2 );    // track info dialog
  }}
