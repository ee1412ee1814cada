/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string in a long toast,
 * since a duration of 1 is Toast.LENGTH_LONG.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192132$18
    implements Runnable
{

    final Radio192132 this$0;

    Radio192132$18(Radio192132 radio)
    {
        this$0 = radio;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
