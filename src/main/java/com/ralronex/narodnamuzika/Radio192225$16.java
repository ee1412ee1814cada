/*
 * A tag lookup callback that removes dialog 3, cancels the pending command and clears the track
 * info. It then fills the fields from the item's title and description plus the lookup's artist,
 * album and year, and shows dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192225$16 implements TagLookupCallback {

  Radio192225$16(Radio192225 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TagLookupResult result) {
    radio.removeDialog(3);
    radio.cancelCommand();
    radio.cleanTrackInfo();
    radio.trackInfoTitle = item.title;
    
    if (result != null) {
      radio.trackInfoArtist = result.artist;
      radio.trackInfoAlbum = result.album;
      radio.trackInfoYear = result.year;
    } else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }

    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.updateTrackInfoView();
    radio.showingTrackInfo = true;
    radio.showDialog(2);        
    return;
  }

  final Radio192225 radio;
  final AudioItem item;
}
