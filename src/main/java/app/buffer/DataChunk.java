/*
 * Pairs a byte array with an int limit, both set once.
 */
package app.buffer;

public final class DataChunk {
    public final byte[] data;
    public final int limit;

    public DataChunk(byte[] data, int limit) {
        this.data = data;
        this.limit = limit;
    }
}
