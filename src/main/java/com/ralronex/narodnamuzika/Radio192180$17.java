/*
 * Removes dialog 3, fills the radio's track-info fields from the audio item alone with artist,
 * album, year and shoutcast empty, then shows dialog 2; unlike the loaded-info path, it calls
 * access$5200 before setting the fields.
 */
package com.ralronex.narodnamuzika;

final class Radio192180$17
	implements Runnable
{
	final Radio192180 radio;
	final AudioItem audioItem;
	
	Radio192180$17(Radio192180 radio, AudioItem audioItem)
	{
		this.radio = radio;
		this.audioItem = audioItem; 
	}
	
	@Override
	public final void run()
	{
		radio.removeDialog(3);
						
		Radio192180.access$5000(radio);
			
		Radio192180.access$5200(radio);
				
		radio.trackInfoTitle = audioItem.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
			
		radio.trackInfoDescription = audioItem.description;
			
		Radio192180.access$4800(radio);
					
		radio.showingTrackInfo = true;
				
		radio.showDialog(2);
	}
}
