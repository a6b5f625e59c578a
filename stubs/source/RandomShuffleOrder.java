// Stand-in for media3's ShuffleOrder.DefaultShuffleOrder (androidx.media3.exoplayer.source): a random play order of the playlist.
package source;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public final class RandomShuffleOrder {
    /** Playlist indices in shuffled order. */
    public final int[] indices;
    public final Random random;

    public RandomShuffleOrder(int[] indices, Random random) {
        this.indices = indices;
        this.random = random;
    }

    /**
     * A copy with count new items at the start of the playlist: indices 0 to count-1 go to random
     * places, the old indices move up by count, and the copy's Random is seeded from this one.
     */
    public RandomShuffleOrder cloneAndInsert(int count) {
        List<Integer> order = new ArrayList<>(indices.length + count);
        for (int index : indices) {
            order.add(index >= 0 ? index + count : index);
        }
        for (int index = 0; index < count; index++) {
            order.add(random.nextInt(order.size() + 1), index);
        }
        int[] result = new int[order.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = order.get(i);
        }
        return new RandomShuffleOrder(result, new Random(random.nextLong()));
    }
}
