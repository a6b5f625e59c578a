// Stand-in for a media3 MediaItem part (androidx.media3.common): an empty holder.
package common;

public final class DrmSettings {
    public DrmSettings(DrmConfigurationBuilder builder) {
    }
}
