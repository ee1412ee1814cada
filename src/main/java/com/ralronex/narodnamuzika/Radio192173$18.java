/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192173$18
    implements Runnable
{

    Radio192173$18(Radio192173 radio192173)
    {
        radio = radio192173;
    }

    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio192173 radio;
}
