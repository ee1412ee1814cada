/*
 * Runs when track info for one AudioItem arrives. It closes dialog 3, fills the radio's trackInfo
 * fields from the item and the result, and then shows dialog 2.
 */
package com.ralronex.narodnamuzika;

final class Radio192186$16 implements TrackInfoListener
{
    final Radio192186 radio;
	final AudioItem item;
	
	Radio192186$16(Radio192186 radio, AudioItem item)
	{
        this.radio = radio;
        this.item = item;
	}

    @Override
    public final void onInfoLoaded(TrackInfo info)
    {
        radio.removeDialog(3);
        Radio192186.access$5000(radio);
        radio.trackInfoTitle = item.title;

        // A null result still shows the dialog, with artist, album and year blanked so that values
        // from an earlier track do not remain.
        if (info != null)
        {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        }
        else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio192186.access$4800(radio);
        radio.showingTrackInfo = true;
        Radio192186.access$5200(radio);
        radio.showDialog(2);
    }
}
