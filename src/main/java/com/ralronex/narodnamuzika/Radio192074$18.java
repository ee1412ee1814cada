/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192074$18 implements Runnable
{
    final Radio192074 radio;
	
	Radio192074$18(Radio192074 radio1)
    {
    	radio = radio1;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
