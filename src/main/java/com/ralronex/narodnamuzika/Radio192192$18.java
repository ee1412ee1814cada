package com.ralronex.narodnamuzika;

import android.widget.Toast;

    // Reports that the track info could not be fetched
    final class Radio192192$18 implements Runnable  {
        final Radio192192 activity;

        Radio192192$18(Radio192192 activity)
        { this.activity = activity; }

        @Override
        public void run() {
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
            }

	}
