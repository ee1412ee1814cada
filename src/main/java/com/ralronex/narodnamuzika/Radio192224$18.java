/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192224$18 implements Runnable {
    final Radio192224 activity;

    Radio192224$18(Radio192224 activity) {
        this.activity = activity;
    }   // constructor

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }   // run
}
