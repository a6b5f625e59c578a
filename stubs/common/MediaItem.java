// Stand-in for media3's MediaItem (androidx.media3.common): what to play.
package common;

public final class MediaItem {
    public final String mediaId;
    /** Where the media is; null when the item has no URI. */
    public final MediaSpec localConfiguration;

    public MediaItem(String mediaId, ClippingProperties clippingConfiguration, MediaSpec localConfiguration,
            LiveConfiguration liveConfiguration, MediaMetadataHolder mediaMetadata, RequestMetadata requestMetadata) {
        this.mediaId = mediaId;
        this.localConfiguration = localConfiguration;
    }
}
