// Stand-in for media3's MediaMetadata (androidx.media3.common): only the empty metadata is used.
package common;

public final class MediaMetadataHolder {
    public static final MediaMetadataHolder EMPTY = new MediaMetadataHolder();

    private MediaMetadataHolder() {
    }
}
