/*
 * Holds one Output, fixed at construction, in its source field.
 */
package app.buffer;

public final class ChunkSource {
    public final Output source;

    public ChunkSource(Output output) {
        this.source = output;
    }
}
