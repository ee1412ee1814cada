/*
 * Removes dialog 3 and shows the unable_to_get_track_info toast with duration 1.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192107$18
    implements Runnable
{

    final Radio192107 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Radio192107$18(Radio192107 radio192107)
    {
        this$0 = radio192107;
    }
}
