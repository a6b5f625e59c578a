/*
 * Keeps a weighted window of recent samples, capped at a total weight of 2000, and reports their
 * weighted median value. The samples sit in one list that is re-sorted on demand. When adding, it
 * is sorted by arrival index so the oldest sample is first for trimming. When reading, it is
 * sorted by value. Removed samples go into a small pool for reuse.
 */
package app.buffer;

import java.util.ArrayList;
import java.util.Collections;

import compare.SampleComparator;

public final class SlidingPercentile {
    public static final SampleComparator indexComparator = new SampleComparator(12);
    public static final SampleComparator valueComparator = new SampleComparator(13);
    /**
     * Holds at most five recycled samples, and any further removed samples are dropped.
     */
    public final Sample[] pool = new Sample[5];
    public final ArrayList samples = new ArrayList();
    /**
     * This is -1 before any sort, 1 when the list is sorted by index and 0 when it is sorted by
     * value.
     */
    public int sortMode = -1;
    public int poolSize;
    public int nextIndex;
    public int totalWeight;

    public final void addSample(float value, int weight) {
        Sample sample;
        int mode = this.sortMode;
        ArrayList list = this.samples;
        if (mode != 1) {
            Collections.sort(list, indexComparator);
            this.sortMode = 1;
        }
        int pooled = this.poolSize;
        Sample[] pool = this.pool;
        if (pooled > 0) {
            pooled--;
            sample = pool[pooled];
            this.poolSize = pooled;
        } else {
            sample = new Sample();
        }
        int index = this.nextIndex;
        this.nextIndex = index + 1;
        sample.index = index;
        sample.weight = weight;
        sample.value = value;
        list.add(sample);
        this.totalWeight += weight;
        // Trims from the oldest sample until the total is back to 2000. For example, a total of
        // 2300 with an oldest weight of 500 gives an excess of 300, so that sample shrinks to 200
        // and the total becomes 2000. An oldest weight of 100 would instead be removed, leaving
        // 2200 for the next pass.
        while (this.totalWeight > 2000) {
            int excess = this.totalWeight - 2000;
            Sample oldest = (Sample) list.get(0);
            int oldestWeight = oldest.weight;
            if (oldestWeight <= excess) {
                this.totalWeight -= oldestWeight;
                list.remove(0);
                int poolSize = this.poolSize;
                if (poolSize < 5) {
                    this.poolSize = poolSize + 1;
                    pool[poolSize] = oldest;
                }
            } else {
                oldest.weight = oldestWeight - excess;
                this.totalWeight -= excess;
            }
        }
    }

    public final float getPercentile() {
        int mode = this.sortMode;
        ArrayList list = this.samples;
        if (mode != 0) {
            Collections.sort(list, valueComparator);
            this.sortMode = 0;
        }
        // Returns the first value whose running weight reaches half the total. For example, values
        // 2, 5, 9 with weight 1 each give a half weight of 1.5, so the result is 5.
        float halfWeight = 0.5f * this.totalWeight;
        int runningWeight = 0;
        for (int index = 0; index < list.size(); index++) {
            Sample sample = (Sample) list.get(index);
            runningWeight += sample.weight;
            if (runningWeight >= halfWeight) {
                return sample.value;
            }
        }
        if (list.isEmpty()) {
            return Float.NaN;
        }
        return ((Sample) list.get(list.size() - 1)).value;
    }
}
