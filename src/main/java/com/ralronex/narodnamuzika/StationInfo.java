package com.ralronex.narodnamuzika;

import android.app.Activity;
import android.content.Context;

/** A station's place and title on the start screen (R.array.station_classes and station_titles). */
public final class StationInfo {

    private StationInfo() {
    }

    /** The position of the station's class in the start screen's list, or -1 when it is not listed. */
    public static int getIndex(Activity station) {
        // Matched by the full class name, so a station class that is renamed or moved gives -1.
        String[] classes = station.getResources().getStringArray(R.array.station_classes);
        for (int i = 0; i < classes.length; i++) {
            if (classes[i].equals(station.getClass().getName())) {
                return i;
            }
        }
        return -1;
    }

    /** The station's title at that position, or the app's name for a station not listed. */
    public static String getName(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.station_titles);
        // A -1 from getIndex, or a position past the titles, gives the app's name, so the two
        // arrays may differ in length.
        return index >= 0 && index < titles.length ? titles[index] : context.getString(R.string.app_name);
    }
}
