// Stand-in for media3's MediaItem.LiveConfiguration (androidx.media3.common): an empty holder.
package common;

public final class LiveConfiguration {
    public LiveConfiguration(LiveConfigurationBuilder builder) {
    }
}
