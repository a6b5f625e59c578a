// Stand-in for media3's PlaylistTimeline (androidx.media3.exoplayer): the playlist as windows, one per entry.
package playback;

import source.RandomShuffleOrder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PlaylistTimeline {
    /** A snapshot of the entries, in playlist order. */
    public final List<MediaSourceInfo> holders;
    public final int windowCount;
    public final RandomShuffleOrder shuffleOrder;

    public PlaylistTimeline(List<? extends MediaSourceInfo> holders, RandomShuffleOrder shuffleOrder) {
        this.holders = Collections.unmodifiableList(new ArrayList<MediaSourceInfo>(holders));
        this.windowCount = this.holders.size();
        this.shuffleOrder = shuffleOrder;
    }

    public boolean isEmpty() {
        return windowCount == 0;
    }
}
