// Stand-in for a media3 player-builder setting (androidx.media3.exoplayer): the builder keeps it; the stand-in buffers nothing.
package common;

public final class LoadControlConfig {
    /** The value it was built with; nothing reads it. */
    public final int kind;

    public LoadControlConfig(int kind) {
        this.kind = kind;
    }
}
