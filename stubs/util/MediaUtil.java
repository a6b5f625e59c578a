// Stand-in for media3's Log and Assertions.checkNotNull (androidx.media3.common.util): logging and a null check.
package util;

import android.util.Log;

public final class MediaUtil {
    private MediaUtil() {
    }

    public static void logInfo(String tag, String message) {
        Log.i(tag, message);
    }

    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }
}
