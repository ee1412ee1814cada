/*
 * Removes dialog 3 and shows a toast with the unable_to_get_track_info string in its place.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192177$18 implements Runnable
{
    final Radio192177 radio;

    Radio192177$18(final Radio192177 radio)
    {
        super();
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
