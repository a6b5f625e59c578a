// Stand-in for media3's Player.Listener (androidx.media3.common): the three events the stand-in player raises.
package common;

public interface PlayerEventListener {
    /** Playback started or stopped: ready, play-when-ready and not suppressed. */
    default void onIsPlayingChanged(boolean isPlaying) {
    }

    /** 1 idle, 2 buffering, 3 ready, 4 ended. */
    default void onPlaybackStateChanged(int playbackState) {
    }

    default void onPlayerError(PlaybackException error) {
    }
}
