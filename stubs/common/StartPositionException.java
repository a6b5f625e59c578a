// Stand-in for media3's illegal seek position exception (androidx.media3.common): a start outside the playlist's windows.
package common;

public final class StartPositionException extends IllegalStateException {
    public StartPositionException() {
    }
}
