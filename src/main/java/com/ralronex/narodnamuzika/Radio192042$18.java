/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192042$18 implements Runnable {
    final Radio192042 radio;

    Radio192042$18(Radio192042 radio) {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
