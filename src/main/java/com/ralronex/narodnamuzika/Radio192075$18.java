/*
 * Closes the stream info progress dialog and shows a long toast saying that track info could not
 * be fetched.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192075$18 implements Runnable {
    final Radio192075 radio;

    Radio192075$18(Radio192075 radio) {
            this.radio = (radio);
    }

    @Override
    public final void run() {
            // 3: stream info progress dialog
            radio.removeDialog(3);
            Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
