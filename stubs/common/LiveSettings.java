// Stand-in for a media3 MediaItem part (androidx.media3.common): only the unset instance is used.
package common;

public final class LiveSettings {
    public static final LiveSettings UNSET = new LiveSettings();

    private LiveSettings() {
    }
}
