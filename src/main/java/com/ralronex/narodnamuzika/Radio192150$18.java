/*
 * Runnable that removes dialog 3 from the captured radio and shows a long toast saying track info
 * is unavailable.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192150$18 implements Runnable {
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio192150$18(Radio192150 argument1){
        this.radio = argument1;
    }

    final Radio192150 radio;
}
