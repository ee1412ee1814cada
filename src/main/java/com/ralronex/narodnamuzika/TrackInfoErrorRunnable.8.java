package com.ralronex.narodnamuzika;

import android.widget.Toast;

/**
 * Removes waiting dialog 3 and shows a long toast when track info cannot be fetched. Nothing else
 * on the owner changes.
 */
final class TrackInfoErrorRunnable implements Runnable {

    // Fields ///////////////////////////////////////////////////////////////

    private final Radio192179 owner;


    // Constructors /////////////////////////////////////////////////////////

    TrackInfoErrorRunnable(final Radio192179 owner) {
        this.owner = owner;
    }


    @Override
    public final void run() {

            // Dismiss the waiting dialog.
            owner.removeDialog(3);

            // Show a toast to inform the user.
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
