/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192189$18 implements Runnable {
    final Radio192189 radio;

    Radio192189$18(Radio192189 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(
                radio,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG)
                .show();
    }
}
