/*
 * Shows dialog 2 for one AudioItem without fetched info. It closes dialog 3, sets the title and
 * description from the item, and blanks artist, album, year and shoutcast.
 */
package com.ralronex.narodnamuzika;

final class Radio192186$17 implements Runnable
{
    final Radio192186 radio;
    final AudioItem item;
    
    Radio192186$17(Radio192186 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio192186.access$5000(radio);
        Radio192186.access$5200(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio192186.access$4800(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
