/*
 * Removes dialog 3 on the Radio192129 and shows a long toast saying track info could not be
 * obtained.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192129$18
implements Runnable {
    final /* synthetic */ Radio192129 this$0;

    Radio192129$18(Radio192129 radio) {
        this.this$0 = radio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
