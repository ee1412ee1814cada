/*
 * Shows dialog 2 for an AudioItem that has no looked-up details. Only the item's title and
 * description are kept, and the artist, album, year and shoutcast fields are blanked. Unlike the
 * listener, it calls access$5200 before filling those fields.
 */
package com.ralronex.narodnamuzika;

final class Radio192095$17 implements Runnable
{

   final Radio192095 radio;
   final AudioItem item;

   @Override
   public final void run()
   {
      radio.removeDialog(3);
      Radio192095.access$5000(radio);
            
      Radio192095.access$5200(radio);

      radio.trackInfoTitle = item.title;
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription  = item.description;

      Radio192095.access$4800(radio);            
                  
      radio.showingTrackInfo = true;
      radio.showDialog(2);
   }

   Radio192095$17(Radio192095 radio, AudioItem item)
   {
      super();
      this.radio = radio;
      this.item = item;

   }
}
