/*
 * Keeps a fixed-size array of DataChunk slots together with a count of filled slots, and lowering
 * the target size through setTargetSize calls trim, which nulls slots beyond the limit the target
 * now allows.
 */
package app.buffer;

import java.util.Arrays;

import util.Util;

/**
 * The constructor starts targetSize and availableCount at zero, with 65536-byte chunks and 100
 * slots.
 */
public final class ChunkPool {
    public final boolean recycle;
    public final int chunkSize;
    public int allocatedCount;
    public int availableCount;
    public DataChunk[] pool;
    public int targetSize;

    public ChunkPool() {
        this.recycle = true;
        this.chunkSize = 65536;
        this.allocatedCount = 0;
        this.pool = new DataChunk[100];
    }

    public final synchronized void setTargetSize(int targetSize) {
        boolean shrinking = targetSize < this.targetSize;
        this.targetSize = targetSize;
        if (shrinking) {
            trim();
        }
    }

    public final synchronized void trim() {
        // Example: if the Util.ceilDivide quotient is 4 and availableCount is 1, then max is 3, so
        // with allocatedCount 5, slots 3 and 4 are nulled.
        int max = Math.max(0, Util.ceilDivide(this.targetSize, this.chunkSize) - this.availableCount);
        int allocated = this.allocatedCount;
        if (max < allocated) {
            Arrays.fill(this.pool, max, allocated, null);
            this.allocatedCount = max;
        }
    }
}
