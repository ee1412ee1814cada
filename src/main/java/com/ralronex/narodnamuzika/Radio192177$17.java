/*
 * Shows the track-info dialog for one item without lookup data. It removes dialog 3, cancels the
 * pending request and stops refreshing, then takes title and description from the item. Artist,
 * album, year and shoutcast are cleared before dialog 2 is shown.
 */
package com.ralronex.narodnamuzika;

final class Radio192177$17 implements Runnable
{
    final Radio192177 radio;
    final AudioItem item;

    Radio192177$17(final Radio192177 radio, final AudioItem item)
    {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.radio.removeDialog(3);
        Radio192177.cancelTrackInfoRequest(this.radio);
        Radio192177.stopRefreshing(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio192177.updateTrackInfoDialog(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
