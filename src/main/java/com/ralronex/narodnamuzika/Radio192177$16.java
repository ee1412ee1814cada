/*
 * Fills the radio's track-info fields when a lookup for one item returns, then shows dialog 2 in
 * place of dialog 3. Title and description always come from the item, while artist, album and year
 * come from the result or become empty strings when it is null.
 */
package com.ralronex.narodnamuzika;

final class Radio192177$16 implements TrackInfoCallback
{
    final Radio192177 radio;
    final AudioItem item;

    Radio192177$16(final Radio192177 radio, final AudioItem item)
    {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        // The pending request is cancelled before the fields change, so it cannot deliver a second
        // result.
        this.radio.removeDialog(3);
        Radio192177.cancelTrackInfoRequest(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        if (trackInfo != null)
        {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        }
        else
        {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // The shoutcast field is cleared whether or not a result arrived.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio192177.updateTrackInfoDialog(this.radio);
        this.radio.showingTrackInfo = true;
        Radio192177.stopRefreshing(this.radio);
        this.radio.showDialog(2);
    }
}
