/*
 * Runnable that removes dialog 3 of the owning Radio192133 and shows the unable_to_get_track_info
 * string as a toast; duration 1 is Toast.LENGTH_LONG.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192133$18
    implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio192133 radio;

    Radio192133$18(Radio192133 radio192133)
    {
        radio = radio192133;
        
    }
}
