// Stand-in for a media3 MediaItem part builder (androidx.media3.common): an empty builder.
package common;

public final class DrmConfigurationBuilder {
    public DrmConfigurationBuilder() {
    }
}
