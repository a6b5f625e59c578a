// Stand-in for media3's ExoPlayerImpl.MediaSourceHolderSnapshot (androidx.media3.exoplayer): the application side's view of a playlist entry.
package playback;

import source.MediaSource;

public final class MediaSourceInfo {
    public final Object uid;
    public final MediaSource source;

    public MediaSourceInfo(Object uid, MediaSource source) {
        this.uid = uid;
        this.source = source;
    }
}
