/*
 * Closes dialog 3 and shows a toast saying that track info could not be retrieved.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192114$18 implements Runnable {
    final Radio192114 activity;

    Radio192114$18(Radio192114 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
