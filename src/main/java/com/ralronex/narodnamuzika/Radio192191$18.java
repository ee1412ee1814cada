/*
 * Closes dialog 3 and shows a toast saying track info could not be fetched; duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192191$18
    implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog( 3 );
        Toast.makeText( radio, R.string.unable_to_get_track_info, 1 )
            .show();
    }

    final Radio192191 radio;

    Radio192191$18( Radio192191 radio2 )
    {
        radio = radio2;
    }
}
