package com.ralronex.narodnamuzika;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast, opening no other
 * dialog.
 */
final class Radio192232$18 implements Runnable {
    final Radio192232 outer;

    Radio192232$18(Radio192232 outer) {
        this.outer = outer;
    }

    @Override
    public final void run()
    {
         outer.removeDialog(3);
         Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
