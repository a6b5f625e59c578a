// Stand-in for media3's MediaItem.DrmConfiguration.Builder (androidx.media3.common): an empty builder, the media has no DRM.
package common;

public final class DrmConfigurationBuilder {
    public DrmConfigurationBuilder() {
    }
}
