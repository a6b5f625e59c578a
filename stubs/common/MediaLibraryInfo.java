// Stand-in for media3's MediaLibraryInfo (androidx.media3.common): the modules named in the player's release log line.
package common;

public final class MediaLibraryInfo {
    /** Read under {@code synchronized (MediaLibraryInfo.class)}. */
    public static String registeredModulesString = "media3.common, media3.exoplayer, media3.ui";

    private MediaLibraryInfo() {
    }
}
