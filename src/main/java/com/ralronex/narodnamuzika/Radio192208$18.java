/*
 * Removes the dialog with id 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) saying
 * track info could not be obtained.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192208$18
implements Runnable
{

    Radio192208$18(Radio192208 radio)
    {
    	super();
    	this.radio = radio;
    }

    public final void run()
    {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    private final Radio192208 radio;
}
