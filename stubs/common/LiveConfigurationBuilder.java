// Stand-in for media3's MediaItem.LiveConfiguration.Builder (androidx.media3.common): an empty builder.
package common;

public final class LiveConfigurationBuilder {
    public LiveConfigurationBuilder() {
    }
}
