// Stand-in for media3's Util (androidx.media3.common.util): time conversions, rounding and the device line of log messages.
package util;

import android.os.Build;

public final class Util {
    /** An unknown time or duration (media3's C.TIME_UNSET). */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    public static final String DEVICE_DEBUG_INFO =
            Build.DEVICE + ", " + Build.MODEL + ", " + Build.MANUFACTURER + ", " + Build.VERSION.SDK_INT;

    private Util() {
    }

    /** Milliseconds to microseconds; TIME_UNSET and Long.MIN_VALUE pass through. */
    public static long msToUs(long timeMs) {
        return timeMs == TIME_UNSET || timeMs == Long.MIN_VALUE ? timeMs : timeMs * 1000;
    }

    /** Microseconds to milliseconds; TIME_UNSET and Long.MIN_VALUE pass through. */
    public static long usToMs(long timeUs) {
        return timeUs == TIME_UNSET || timeUs == Long.MIN_VALUE ? timeUs : timeUs / 1000;
    }

    /** numerator / denominator, rounded up (for positive values). */
    public static int ceilDivide(int numerator, int denominator) {
        return (numerator + denominator - 1) / denominator;
    }
}
