/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched; duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192031$18 implements Runnable {
    final Radio192031 activity;

    @Override
    public final void run() {

        activity.removeDialog(3);
        Toast toast = Toast.makeText(activity, R.string.unable_to_get_track_info, 1);
        toast.show();
    }

    Radio192031$18(Radio192031 activity) {
        this.activity = activity;
    }
}
