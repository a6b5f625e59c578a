package playback;

import android.util.Log;

import com.mimelin.playarr.tv.player.NativePlayerActivity;

import common.PlaybackException;
import common.PlayerEventListener;
import exoplayer.ExoPlayerImpl;
import kotlin.Pair;

/** Turns the activity player's state changes into the page's "started", "ended" and "error" events. */
public final class PlayerListener implements PlayerEventListener {
    public final NativePlayerActivity activity;
    public final ExoPlayerImpl player;

    public PlayerListener(NativePlayerActivity activity, ExoPlayerImpl player) {
        this.activity = activity;
        this.player = player;
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        activity.positionSec = player.getCurrentPosition() / 1000.0;
        if (state == 3 && !activity.startReported) {
            activity.startReported = true;
            NativePlayerActivity.sendEvent("started", new Pair<>("positionSec", activity.positionSec));
        } else if (state == 4) {
            activity.reportEnded(true);
            activity.finish();
        }
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        activity.positionSec = player.getCurrentPosition() / 1000.0;
        Log.w("PlayarrNative", "playback error", error);
        activity.endedReported = true;
        NativePlayerActivity.sendEvent("error", new Pair<>("positionSec", activity.positionSec),
                new Pair<>("message", error.getErrorCodeName()));
        activity.finish();
    }
}
