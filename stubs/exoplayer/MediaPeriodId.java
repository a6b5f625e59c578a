// Stand-in for media3's MediaSource.MediaPeriodId (androidx.media3.exoplayer.source): names the playing period by its playlist entry's uid.
package exoplayer;

public final class MediaPeriodId {
    public final Object uid;

    public MediaPeriodId(Object uid) {
        this.uid = uid;
    }
}
