/*
 * When track info loads, removes dialog 3 and fills the radio's track-info fields: title and
 * description come from the audio item, and artist, album and year come from trackInfo or are
 * empty when it is null. Shoutcast is always empty. It then sets showingTrackInfo and shows dialog
 * 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192180$16
	implements TrackInfoListener
{
	final Radio192180 radio;
	final AudioItem audioItem;
	
	Radio192180$16(Radio192180 radio, AudioItem audioItem)
	{		
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onInfoLoaded(TrackInfo trackInfo)
	{
		radio.removeDialog(3);
					
		Radio192180.access$5000(radio);
			
		radio.trackInfoTitle = audioItem.title;
				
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
			
		radio.trackInfoDescription = audioItem.description;
			
		Radio192180.access$4800(radio);
			
		radio.showingTrackInfo = true;
				
		Radio192180.access$5200(radio);
			
		radio.showDialog(2);
	}
}
