/*
 * Closes the track info progress dialog and shows a long toast saying that track info could not be
 * got.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192134$18
    implements Runnable
{

    Radio192134$18(Radio192134 radio192134 ) {
        radio = radio192134;
    	}

    @Override
    public final void run() {
        // 3: track info progress dialog
        radio.removeDialog(3);
        // 1 is the value of Toast.LENGTH_LONG.
        Toast
            .makeText(radio, R.string.unable_to_get_track_info, 1)
            .show();
    	}

    final Radio192134 radio;
}
