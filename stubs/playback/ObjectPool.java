// Stand-in for the media library's shared cursor constant (MediaCursor.DEFAULT): nothing reads it.
package playback;

public final class ObjectPool {
    /**
     * Only kind 15 is built; the argument is ignored.
     */
    public ObjectPool(int kind) {
    }
}
