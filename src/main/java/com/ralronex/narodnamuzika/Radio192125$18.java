/*
 * Removes dialog 3 on the owning Radio192125 and shows the unable_to_get_track_info message as a
 * toast.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192125$18 implements Runnable {

    final /* synthetic */ Radio192125 this$0;

    Radio192125$18(Radio192125 radio) {
        this.this$0 = radio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
