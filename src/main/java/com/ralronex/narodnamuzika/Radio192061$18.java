/*
 * Removes dialog 3 and shows the unable_to_get_track_info string in a toast on the radio.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192061$18 implements Runnable
{
	 final Radio192061 radio;
	
    Radio192061$18(Radio192061 radio)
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
