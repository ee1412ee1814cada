/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a Toast, where the duration
 * argument 1 is the platform's long duration.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192227$18 implements Runnable {
                final Radio192227 this$0;

                Radio192227$18(Radio192227 radio192227_1) {
                    this$0 = radio192227_1;
                }

                @Override
                public final void run() {
                    this$0.removeDialog(3);
                    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
                }
}
