package com.ralronex.narodnamuzika;

final class Radio192234$17 implements Runnable {
  final Radio192234 activity;
  final AudioItem item;

  Radio192234$17(Radio192234 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    Radio192234.access$5000(activity);
    // Unlike Radio192234$16, this calls access$5200 before the fields are filled, and it shows the
    // item's title and description with every other trackInfo field cleared to an empty string.
    Radio192234.access$5200(activity);

    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    
    Radio192234.access$4800(activity);
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
