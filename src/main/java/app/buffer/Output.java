package app.buffer;

/** Where a ChunkSource writes; only stored. */
public interface Output {
}
