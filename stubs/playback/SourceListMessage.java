// Stand-in for media3's ExoPlayerImplInternal.MediaSourceListUpdateMessage (androidx.media3.exoplayer): a new playlist for the playback thread.
package playback;

import source.RandomShuffleOrder;

import java.util.List;

public final class SourceListMessage {
    public final List<SourceHolder> holders;
    public final RandomShuffleOrder shuffleOrder;
    public final int windowIndex;
    public final long positionUs;

    public SourceListMessage(List<SourceHolder> holders, RandomShuffleOrder shuffleOrder, int windowIndex, long positionUs) {
        this.holders = holders;
        this.shuffleOrder = shuffleOrder;
        this.windowIndex = windowIndex;
        this.positionUs = positionUs;
    }
}
