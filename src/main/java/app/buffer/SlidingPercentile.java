package app.buffer;

import java.util.ArrayList;
import java.util.Collections;

import compare.SampleComparator;

/**
 * A weighted median over a window capped at a total weight of 2000. The oldest weight is trimmed
 * first.
 */
public final class SlidingPercentile {
    public static final SampleComparator indexComparator = new SampleComparator(12);
    public static final SampleComparator valueComparator = new SampleComparator(13);
    /**
     * Up to 5 removed Samples are kept for reuse, to avoid new allocations.
     */
    public final Sample[] pool = new Sample[5];
    public final ArrayList samples = new ArrayList();
    /**
     * -1 means unsorted, 1 means sorted by indexComparator, 0 means sorted by valueComparator. A
     * list is re-sorted only when the mode changes.
     */
    public int sortMode = -1;
    public int poolSize;
    public int nextIndex;
    public int totalWeight;

    public final void addSample(float value, int weight) {
        Sample sample;
        int i = this.sortMode;
        ArrayList list = this.samples;
        if (i != 1) {
            Collections.sort(list, indexComparator);
            this.sortMode = 1;
        }
        int i2 = this.poolSize;
        Sample[] samples = this.pool;
        if (i2 > 0) {
            i2--;
            sample = samples[i2];
            this.poolSize = i2;
        } else {
            sample = new Sample();
        }
        int i3 = this.nextIndex;
        this.nextIndex = i3 + 1;
        sample.index = i3;
        sample.weight = weight;
        sample.value = value;
        list.add(sample);
        this.totalWeight += weight;
        // Removes the front sample if its weight fits within the excess. Otherwise it only shrinks
        // it. For example, a total of 2100 with a front weight of 150 leaves a front weight of 50
        // and a total of 2000.
        while (this.totalWeight > 2000) {
            int i4 = this.totalWeight - 2000;
            Sample sample2 = (Sample) list.get(0);
            int i5 = sample2.weight;
            if (i5 <= i4) {
                this.totalWeight -= i5;
                list.remove(0);
                int i6 = this.poolSize;
                // When the pool already holds 5, the removed sample is simply dropped.
                if (i6 < 5) {
                    this.poolSize = i6 + 1;
                    samples[i6] = sample2;
                }
            } else {
                sample2.weight = i5 - i4;
                this.totalWeight -= i4;
            }
        }
    }

    public final float getPercentile() {
        int i = this.sortMode;
        ArrayList list = this.samples;
        if (i != 0) {
            Collections.sort(list, valueComparator);
            this.sortMode = 0;
        }
        // Returns the first value whose running weight reaches half the total. For example, values
        // 2, 5, 9 with weight 1 each give f = 1.5, so the result is 5.
        float f = 0.5f * this.totalWeight;
        int i2 = 0;
        for (int i3 = 0; i3 < list.size(); i3++) {
            Sample sample = (Sample) list.get(i3);
            i2 += sample.weight;
            if (i2 >= f) {
                return sample.value;
            }
        }
        // An empty window yields NaN.
        if (list.isEmpty()) {
            return Float.NaN;
        }
        return ((Sample) list.get(list.size() - 1)).value;
    }
}
