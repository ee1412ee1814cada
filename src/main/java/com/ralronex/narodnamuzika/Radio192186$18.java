/*
 * Closes dialog 3 and shows a long toast saying track info is unavailable.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192186$18 implements Runnable
{
    final Radio192186 radio;

    Radio192186$18(Radio192186 radio)
    {
        this.radio = radio;
    }
    
    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
