// Stand-in for media3's MediaItem.ClippingProperties (androidx.media3.common): an empty holder.
package common;

public final class ClippingProperties {
    public ClippingProperties(ClippingConfigurationBuilder builder) {
    }
}
