/*
 * Removes dialog 3 and shows a long toast saying that track info could not be obtained.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192122$18
    implements Runnable
{
    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    Radio192122$18(Radio192122 radio192122)
    {
        radio = radio192122;
    }

    final Radio192122 radio;
}
