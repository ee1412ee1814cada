/*
 * Removes dialog 3 on its Radio192141 and shows the unable_to_get_track_info string as a toast.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192141$18 implements Runnable {
    final Radio192141 this$0;

    Radio192141$18(Radio192141 radio) {
        this.this$0 = radio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
