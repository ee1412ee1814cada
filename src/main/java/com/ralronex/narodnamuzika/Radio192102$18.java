/*
 * Runnable that removes dialog 3 and shows a toast saying track info could not be obtained.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192102$18
	implements Runnable
{

    Radio192102$18(Radio192102 radio192102)
    {
        outer = radio192102;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio192102 outer;
}
