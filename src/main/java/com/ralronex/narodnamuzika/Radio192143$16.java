/*
 * Fills the outer object's track info fields for one audio item, using the TrackInfo or empty
 * strings when none arrived, then shows dialog 2 in place of dialog 3.
 */
package com.ralronex.narodnamuzika;

final class Radio192143$16
  implements TrackInfoCallback
{
  final Radio192143 this$0;
  final AudioItem val$item;

  Radio192143$16(Radio192143 paramRadio192143, AudioItem paramAudioItem)
  {
    this$0 = paramRadio192143;
    val$item = paramAudioItem;
  }

  @Override
public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this$0.removeDialog(3);
    this$0.setLanguage();
    this$0.trackInfoTitle = val$item.title;
    // The title and description always come from the item, so only artist, album and year depend
    // on the lookup.
    if (paramTrackInfo != null)
    {
      this$0.trackInfoArtist = paramTrackInfo.artist;
      this$0.trackInfoAlbum = paramTrackInfo.album;
      this$0.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.maybeAddDescription();
    this$0.showingTrackInfo = true;
    this$0.updateAlertColors();
    // The fields are all set before showDialog, so the dialog shows them.
    this$0.showDialog(2);
  }
}
