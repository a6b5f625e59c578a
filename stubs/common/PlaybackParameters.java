// Stand-in for media3's PlaybackParameters (androidx.media3.common): the playback speed.
package common;

public final class PlaybackParameters {
    /** The factor by which playback is sped up; 1 is normal speed. */
    public final float speed;

    public PlaybackParameters(float speed) {
        this.speed = speed;
    }
}
