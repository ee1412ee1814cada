package com.ralronex.narodnamuzika;

/**
 * The listener for a {@link TrackInfoRequest} to receive the {@link TrackInfoItem}
 */
final class Radio192111$15 implements TrackInfoRequest.Listener {
    final Radio192111 radio;
private final AudioItem item;

     Radio192111$15(final Radio192111 radio, final AudioItem item) {
    this.radio = radio;
    this.item = item;
}

@Override
     public final void onTrackInfoItem(final TrackInfoItem trackInfoItem) {

    Radio192111.access$2900(radio, item, trackInfoItem);
}

@Override
    public final void onConnectionResult(final String html, final int connectionStatus) {

    switch (connectionStatus) {
        // Only these two statuses keep the returned HTML; all other statuses leave lastBadHtml
        // unchanged.
        case -3:
        case -1:
            // keep the response received on these failed connection statuses
            radio.lastBadHtml = html;

            break;

        default:
            break;
    }
}
}
