// Stand-in for a media3 ListenerSet.Event lambda (androidx.media3.common.util): one listener call, chosen by kind.
package events;

import common.PlaybackException;
import common.PlayerEventListener;

public final class ListenerAction {
    public final int kind;
    public final Object arg;

    public ListenerAction(int kind) {
        this(kind, null);
    }

    public ListenerAction(int kind, Object arg) {
        this.kind = kind;
        this.arg = arg;
    }

    /**
     * Kind 0: the playback state changed (arg Integer). Kind 1: isPlaying changed (arg Boolean).
     * Kind 2: an error (arg PlaybackException). Kind 6: the release timed out.
     */
    public void invoke(PlayerEventListener listener) {
        switch (kind) {
            case 0:
                listener.onPlaybackStateChanged((Integer) arg);
                break;
            case 1:
                listener.onIsPlayingChanged((Boolean) arg);
                break;
            case 2:
                listener.onPlayerError((PlaybackException) arg);
                break;
            case 6:
                listener.onPlayerError(new PlaybackException("Player release timed out.", null,
                        PlaybackException.ERROR_CODE_TIMEOUT));
                break;
            default:
                throw new IllegalStateException("unknown listener action " + kind);
        }
    }
}
