/*
 * Receives track info for one AudioItem and fills radio's trackInfo fields. Artist, album and year
 * come from trackInfo, or are empty strings when it is null, while the title and description
 * always come from the item. It then closes dialog 3, sets showingTrackInfo and opens dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192095$16 implements TrackInfoListener
{
   final Radio192095 radio;
   final AudioItem item;

   @Override
   public final void onTrackInfo(TrackInfo trackInfo)
   {
      radio.removeDialog(3);
      Radio192095.access$5000(radio);

      radio.trackInfoTitle = item.title;

      if (trackInfo != null)
      {
         radio.trackInfoArtist = trackInfo.artist;
         radio.trackInfoAlbum = trackInfo.album;
         radio.trackInfoYear = trackInfo.year;            
      }
      else
      {
         radio.trackInfoArtist = "";
         radio.trackInfoAlbum = "";
         radio.trackInfoYear = "";
      }

      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
                  
      Radio192095.access$4800(radio);            
                  
      radio.showingTrackInfo = true;
      Radio192095.access$5200(radio);
      radio.showDialog(2);
   }

   Radio192095$16(Radio192095 radio, AudioItem item)
   {
      super();
      this.radio = radio;
      this.item = item;

   }
}
