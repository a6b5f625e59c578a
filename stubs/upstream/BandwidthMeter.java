// Stand-in for media3's BandwidthMeter (androidx.media3.exoplayer.upstream): the player's meter; callers cast it to DefaultBandwidthMeter.
package upstream;

public interface BandwidthMeter {
}
