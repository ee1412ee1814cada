/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192040$18 implements Runnable {
    final Radio192040 this$0;
    
    Radio192040$18(final Radio192040 radio) {
        this.this$0 = radio;
    }
    
    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
