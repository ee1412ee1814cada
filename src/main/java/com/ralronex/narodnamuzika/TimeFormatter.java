package com.ralronex.narodnamuzika;

import java.util.Locale;

/** Formats a playback position for the elapsed-time label. */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from one hour on; 61000 gives "1:01". A negative
     * position (none known) gives "0:00".
     */
    public static String format(int millis) {
        // Integer division drops part seconds: 3599999 gives "59:59", and 3600000 gives "1:00:00".
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        seconds %= 60;
        // Locale.US keeps the digits ASCII whatever the device's locale.
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
