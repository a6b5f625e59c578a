// Stand-in for media3's MediaItem.RequestMetadata (androidx.media3.common): only the empty instance is used.
package common;

public final class RequestMetadata {
    public static final RequestMetadata EMPTY = new RequestMetadata();

    private RequestMetadata() {
    }
}
