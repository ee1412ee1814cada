/*
 * Removes dialog 3 and shows a long toast saying the track info could not be retrieved.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192135$18 implements Runnable  {
 Radio192135$18(final Radio192135 radio) {
  this.radio = radio;
 }
 
 final Radio192135 radio;
 
 @Override
 public final void run() {
  radio.removeDialog(3);
  Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
 }
}
