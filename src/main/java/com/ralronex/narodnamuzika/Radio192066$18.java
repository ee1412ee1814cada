/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a Toast; duration 1 equals
 * Toast.LENGTH_LONG.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192066$18 implements Runnable
 {
       Radio192066$18(Radio192066 param1) {
          radio = param1;
       }

    @Override
    public final void run() {
       radio.removeDialog(3);
       Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

   final Radio192066 radio;
}
