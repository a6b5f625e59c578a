// Stand-in for media3's MediaItem.ClippingConfiguration.Builder (androidx.media3.common): an empty builder, the stand-in clips nothing.
package common;

public final class ClippingConfigurationBuilder {
    public ClippingConfigurationBuilder() {
    }
}
