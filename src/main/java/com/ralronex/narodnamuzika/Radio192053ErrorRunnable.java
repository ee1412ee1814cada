/*
 * Posted runnable that closes dialog 3 on the activity and shows a long toast saying track info
 * could not be fetched.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192053ErrorRunnable
        implements Runnable
{

    Radio192053ErrorRunnable(Radio192053 radio192053)
    {
        activity = radio192053;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio192053 activity;
}
