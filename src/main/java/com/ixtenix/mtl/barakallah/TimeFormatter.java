package com.ixtenix.mtl.barakallah;

import java.util.Locale;

/**
 * Formats playback times for the player controls.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Formats a time in milliseconds as "m:ss", or "h:mm:ss" from one hour on. For example,
     * 65000 gives "1:05" and 3723000 gives "1:02:03".
     */
    public static String format(int millis) {
        // Integer division drops the milliseconds, so 65999 gives "1:05" like 65000.
        int totalSeconds = millis / 1000;
        int hours = totalSeconds / 3600;
        // The hours take the whole hours out: 3723 seconds is 62 minutes, shown as 2.
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device's locale.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
