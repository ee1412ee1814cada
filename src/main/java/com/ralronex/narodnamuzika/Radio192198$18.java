/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast on the radio.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192198$18 implements Runnable {
        final Radio192198 radio;

        Radio192198$18(Radio192198 radio) {
                this.radio = radio;
        }

        @Override
        public final void run() {
                radio.removeDialog(3);
                Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
}
