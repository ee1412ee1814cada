/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast; as a Runnable,
 * it runs on whatever thread it is posted to.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192032$18 implements Runnable {
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio192032 owner;
    Radio192032$18(Radio192032 owner) {
        super();
        this.owner = owner;
    }
}
