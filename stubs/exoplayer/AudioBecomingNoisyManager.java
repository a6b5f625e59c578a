// Stand-in for media3's AudioBecomingNoisyManager (androidx.media3.exoplayer): keeps whether it is enabled; it listens to nothing.
package exoplayer;

public final class AudioBecomingNoisyManager {
    public boolean enabled;

    public void disable() {
        enabled = false;
    }
}
