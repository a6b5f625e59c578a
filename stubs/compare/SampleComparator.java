// Stand-in for the media library's SlidingPercentile comparators: orders Samples by index (kind 12) or by value (kind 13).
package compare;

import app.buffer.Sample;

import java.util.Comparator;

public final class SampleComparator implements Comparator<Sample> {
    private final int kind;

    public SampleComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(Sample a, Sample b) {
        switch (kind) {
            case 12:
                return a.index - b.index;
            case 13:
                return Float.compare(a.value, b.value);
            default:
                throw new IllegalStateException("unknown SampleComparator kind " + kind);
        }
    }
}
