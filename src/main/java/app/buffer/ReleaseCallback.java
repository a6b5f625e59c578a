/*
 * A callback that a Loader's release can queue on its executor.
 */
package app.buffer;

public interface ReleaseCallback {
    void onLoaderReleased();
}
