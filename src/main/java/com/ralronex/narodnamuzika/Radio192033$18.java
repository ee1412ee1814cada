/*
 * Removes dialog 3 on the owner and shows a long toast saying that track info could not be
 * fetched.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192033$18 implements Runnable {
    final Radio192033 owner;

    Radio192033$18(Radio192033 radio) {
        owner = radio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
