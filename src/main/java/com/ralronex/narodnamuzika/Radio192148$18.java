/*
 * Removes dialog 3 and shows a long toast (duration 1) saying the track info could not be fetched.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192148$18
    implements Runnable
{
    Radio192148$18(Radio192148 radio192148)
    {
        owner = radio192148;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio192148 owner;
}
