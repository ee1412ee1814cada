/*
 * Removes the progress dialog and shows a long toast saying the track info could not be got.
 */
package com.ralronex.narodnamuzika;

import android.widget.Toast;

final class Radio192106$18 implements Runnable {
  final Radio192106 outer;
  
  Radio192106$18(Radio192106 outer) {
    this.outer = outer;}
  @Override
  public final void run()
  {
    outer.removeDialog( 3 );    // progress dialog
    Toast.makeText( outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
  }}
