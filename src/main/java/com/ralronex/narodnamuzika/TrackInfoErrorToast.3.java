/*
 * Runnable that removes dialog 3 on the Radio192216 activity and shows a long toast with the
 * track-info error message.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
    final Radio192216 radio;

    TrackInfoErrorToast(Radio192216 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
