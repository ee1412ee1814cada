/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192030$18 implements Runnable {
    final Radio192030 radio;

    Radio192030$18(Radio192030 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info,
                1).show();
    }
}
