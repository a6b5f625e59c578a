package helpers;

/** The process-wide cache of assets/viewport-fix.js. */
public final class ShellUtils {
    public static String viewportFixScript;
}
