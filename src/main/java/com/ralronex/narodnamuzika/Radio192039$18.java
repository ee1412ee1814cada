/*
 * Runnable that removes dialog 3 and tells the user that track info could not be fetched.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192039$18 implements Runnable {
    Radio192039$18(Radio192039 radio192039)
    {
        radio = radio192039;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio192039 radio;
}
