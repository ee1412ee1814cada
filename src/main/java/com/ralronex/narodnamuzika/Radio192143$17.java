/*
 * Shows dialog 2 for one audio item with only its title and description, blanking artist, album,
 * year and the shoutcast field; it replaces dialog 3 and needs no lookup result.
 */
package com.ralronex.narodnamuzika;

final class Radio192143$17
  implements Runnable
{
  final Radio192143 this$0;
  final AudioItem val$item;

  Radio192143$17(Radio192143 paramRadio192143, AudioItem paramAudioItem)
  {
    this$0 = paramRadio192143;
    val$item = paramAudioItem;
  }

  @Override
public final void run()
  {
    this$0.removeDialog(3);
    this$0.setLanguage();
    this$0.updateAlertColors();
    this$0.trackInfoTitle = val$item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.maybeAddDescription();
    // showingTrackInfo is set before showDialog, as in the lookup callback.
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
