/*
 * Runnable that removes dialog 3 from the captured activity, then shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

/**
 * Toasts a track info failure.
 */
final class Radio192229$18 implements Runnable {
    final Radio192229 this$0;

    Radio192229$18(Radio192229 radio1925) {
        this.this$0 = radio1925;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // toast the message
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
