/*
 * Shows the track-info dialog without any lookup data: it takes title and description from the
 * item and blanks the other fields. Unlike the listener version, it calls access$5200 before
 * filling the fields.
 */
package com.ralronex.narodnamuzika;

final class Radio192110$17
  implements Runnable
{
    
    final Radio192110 radio;
    final AudioItem item;
    
    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio192110.access$5000(radio);
        Radio192110.access$5200(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio192110.access$4800(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    Radio192110$17(Radio192110 radio, AudioItem audioitem)
    {
        this.radio = radio;
        item = audioitem;
    }
}
