// Stand-in for media3's Assertions (androidx.media3.common.util): state checks.
package util;

public final class Assertions {
    private Assertions() {
    }

    public static void checkState(boolean expression) {
        if (!expression) {
            throw new IllegalStateException();
        }
    }
}
