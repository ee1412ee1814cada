/*
 * Handles track info loaded for an item: it removes dialog 3, fills the activity's trackInfo
 * fields and shows dialog 2. Title and description always come from the item. Artist, album and
 * year come from trackInfo, or are empty strings when it is null.
 */
package com.ralronex.narodnamuzika;

// Shows the track info dialog once the track info is loaded.
final class Radio192234$16 implements INet {
  final Radio192234 activity;
  final AudioItem item;

  Radio192234$16(Radio192234 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo) {
    activity.removeDialog(3);
    Radio192234.access$5000(activity);

    activity.trackInfoTitle = item.title;
    if (null != trackInfo) {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    
    Radio192234.access$4800(activity);
    activity.showingTrackInfo = true;

    Radio192234.access$5200(activity);
    activity.showDialog(2);
  }
}
