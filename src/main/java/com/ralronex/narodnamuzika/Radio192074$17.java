/*
 * Shows track info for one AudioItem from its own title and description only, with artist, album,
 * year and shoutcast left empty.
 */
package com.ralronex.narodnamuzika;

final class Radio192074$17 implements Runnable
{
    final Radio192074 radio;
    final AudioItem val$item;
	
	Radio192074$17(Radio192074 radio1, AudioItem audioitem)
    {
    	radio = radio1;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        // Same steps as the TrackInfo listener's null case, except access$5200 runs before the
        // fields are set rather than after.
        radio.removeDialog(3);
        Radio192074.access$5000(radio);
        Radio192074.access$5200(radio);
        radio.trackInfoTitle = val$item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = val$item.description;
        Radio192074.access$4800(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
