/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long Toast.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192115$18 implements Runnable
{
    final Radio192115 radio;
    
    Radio192115$18(Radio192115 radio)
    {
        this.radio = radio;
    }
    
    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
