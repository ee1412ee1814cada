/*
 * Removes dialog 3 and shows unable_to_get_track_info as a toast with duration 1, the value of
 * Toast.LENGTH_LONG.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192054$18 implements Runnable {
    final Radio192054 activity;

    Radio192054$18(Radio192054 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
