// Stand-in for media3's MediaSourceList.MediaSourceHolder (androidx.media3.exoplayer): a playlist entry with its own uid.
package playback;

import source.MediaSource;

public final class SourceHolder {
    public final Object uid = new Object();
    public final MediaSource source;
    public final boolean useLazyPreparation;

    public SourceHolder(MediaSource source, boolean useLazyPreparation) {
        this.source = source;
        this.useLazyPreparation = useLazyPreparation;
    }
}
