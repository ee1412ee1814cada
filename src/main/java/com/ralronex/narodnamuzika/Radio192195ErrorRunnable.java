/*
 * Runs against the outer screen to close dialog 3 and show a long toast saying track info could
 * not be obtained.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192195ErrorRunnable implements Runnable {
    Radio192195ErrorRunnable(Radio192195 outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        outer.removeDialog(3);

        Toast.makeText(outer,
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio192195 outer;
}
