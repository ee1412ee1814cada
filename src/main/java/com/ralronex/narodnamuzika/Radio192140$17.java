/*
 * Runnable that shows dialog 2 for the captured item with only its title and description, blanking
 * artist, album, year and shoutcast.
 */
package com.ralronex.narodnamuzika;

final class Radio192140$17 implements java.lang.Runnable
{
  final Radio192140 radio;

  final AudioItem val$item;

  Radio192140$17(Radio192140 paramRadio, AudioItem paramAudioItem)
  {
    this.radio = paramRadio;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Radio192140.access$5000(this.radio);
    // Unlike Radio192140$16, access$5200 runs here before the fields are filled and before
    // showingTrackInfo is set true.
    Radio192140.access$5200(this.radio);
    this.radio.trackInfoTitle = this.val$item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.val$item.description;
    Radio192140.access$4800(this.radio);
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
