/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192100$18 implements Runnable {
    final Radio192100 activity;

    Radio192100$18(Radio192100 radio192100) {
        super();
        this.activity = radio192100;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // The duration argument 1 equals Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
