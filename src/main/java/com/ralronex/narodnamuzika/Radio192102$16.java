/*
 * Fills the track info fields on Radio192102 from a lookup result and then shows dialog 2 after
 * removing dialog 3. The title and description always come from the captured item; a null
 * TrackInfo blanks artist, album and year, and the shoutcast field is always cleared.
 */
package com.ralronex.narodnamuzika;

final class Radio192102$16 implements TrackInfoCallback {
  final Radio192102 outer;
  final AudioItem val$item;
  
  Radio192102$16(Radio192102 radio192102, AudioItem audioitem) {
    outer = radio192102;
    val$item = audioitem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackinfo) {
    outer.removeDialog(3);
    Radio192102.access$5000(outer);
    outer.trackInfoTitle = val$item.title;
    if (trackinfo != null) {
      outer.trackInfoArtist = trackinfo.artist;
      outer.trackInfoAlbum = trackinfo.album;
      outer.trackInfoYear = trackinfo.year;
    } else {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = val$item.description;
    Radio192102.access$4800(outer);
    outer.showingTrackInfo = true;
    Radio192102.access$5200(outer);
    outer.showDialog(2);
  }
}
