/*
 * Wraps a player and its view, turns player state into JSON events for a shared sink, and tears
 * the player down on release. emitState and sendEvent are static so the listener can call them
 * with a host and a player. sendEvent builds the JSON on the caller's thread and posts delivery
 * through PlayerHolder's main handler. release() cancels position updates and stops the internal
 * thread with a bounded wait. It then resets playback info, locks and surfaces, and clears the
 * player field and the view.
 */
package app.player;

import exoplayer.FactorySupplier;
import exoplayer.ExoPlayerImpl;
import exoplayer.ExoPlayerImplInternal;
import exoplayer.PlaybackInfo;
import exoplayer.PlayerTask;

import analytics.DefaultAnalyticsCollector;

import ui.PlayerView;

import tasks.PositionUpdater;

import events.ListenerAction;

import app.bridge.EventSink;
import app.bridge.NativeBridgeCallback;

import upstream.BandwidthMeter;
import upstream.DefaultBandwidthMeter;
import app.buffer.Dispatcher;

import kotlin.Pair;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import common.MediaLibraryInfo;

import util.HandlerWrapper;
import util.MediaUtil;
import util.Util;

import text.CueGroup;

/**
 * Native playback engine: an ExoPlayer shown in a PlayerView, reporting its
 * state as JSON events.
 */
public final class NativePlayer {
    /**
     * Receives Boolean values: the listener's isPlaying changes, and false from release() when
     * pendingReset is set.
     */
    public final NativeBridgeCallback stateSink;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Activity activity;
    public final PlayerView playerView;
    public final String userAgent;

    /**
     * Null before a player is attached and after release(); release() still detaches the view and
     * reports a pending reset when this is null.
     */
    public ExoPlayerImpl exoPlayer;

    public NativePlayer(Activity activity, String userAgent, NativeBridgeCallback stateSink) {
        this.activity = activity;
        this.userAgent = userAgent;
        this.stateSink = stateSink;
        PlayerView view = new PlayerView(activity);
        view.setUseController(false);
        view.setResizeMode(0); // fit
        view.setBackgroundColor(activity.getColor(android.R.color.black));
        playerView = view;
    }

    /**
     * playing is true only when the state is 3, playWhenReady is set and the suppression reason is
     * 0. positionSec divides milliseconds by 1000, so 12345 ms becomes 12.345. atMs is the
     * wall-clock time when the snapshot was built, not when it is delivered.
     */
    public static void emitState(NativePlayer host, ExoPlayerImpl player) {
        boolean playing;
        if (player.getPlaybackState() == 3 && player.getPlayWhenReady()) {
            player.ensureThread();
            playing = player.playbackInfo.playbackSuppressionReason == 0;
        } else {
            playing = false;
        }
        sendEvent("state",
                new Pair<>("playing", playing),
                new Pair<>("buffering", player.getPlaybackState() == 2),
                new Pair<>("ended", player.getPlaybackState() == 4),
                new Pair<>("positionSec", player.getCurrentPosition() / 1000.0),
                new Pair<>("atMs", System.currentTimeMillis()));
    }

    /**
     * Serializes an event with its fields to JSON and delivers it to the
     * event sink on the main thread.
     */
    public static void sendEvent(String type, Pair<?, ?>... fields) {
        try {
            JSONObject json = new JSONObject().put("kind", type);
            for (Pair<?, ?> field : fields) {
                // Each key is cast to String, so a pair with a non-String first element throws
                // ClassCastException; a repeated key overwrites the earlier value.
                json.put((String) field.getFirst(), field.getSecond());
            }
            // Serialized here, so only the finished string crosses to the main thread.
            String payload = json.toString();
            PlayerHolder.mainHandler.post(() -> {
                // The sink is read when the post runs; if it is null then, the event is dropped.
                EventSink sink = PlayerHolder.eventSink;
                if (sink != null) {
                    sink.success(payload);
                }
            });
        } catch (JSONException e) {
            // rethrow passes the JSONException on unchecked; the throw only tells the compiler
            // this branch ends.
            throw rethrow(e);
        }
    }

    public final PositionUpdater positionUpdater =
            new PositionUpdater(3, this);

    /** Set once the "started" event was sent for the current player. */
    public boolean started;

    /** When set, release() reports a stop to the state callback. */
    public boolean pendingReset;

    /**
     * Releases the current player, detaches it from the view and reports a
     * stop to the state callback when one is pending.
     */
    public final void release() {
        // Cancelled first, so no queued position update runs against a player being torn down.
        handler.removeCallbacks(positionUpdater);

        ExoPlayerImpl player = exoPlayer;
        if (player != null) {
            StringBuilder builder = new StringBuilder("Release ")
                    .append(Integer.toHexString(System.identityHashCode(player)))
                    .append(" [AndroidXMedia3/1.6.1] [")
                    .append(Util.DEVICE_DEBUG_INFO).append("] [");
            String modules;
            synchronized (MediaLibraryInfo.class) {
                modules = MediaLibraryInfo.registeredModulesString;
            }
            MediaUtil.logInfo("ExoPlayerImpl", builder.append(modules).append("]").toString());
            player.ensureThread();
            player.audioBecomingNoisyManager.disable();
            player.wakeLockManager.setStayAwake(false);
            player.wifiLockManager.setStayAwake(false);

            ExoPlayerImplInternal internalPlayer = player.internalPlayer;
            boolean released;
            // Message 7 is sent only if the internal player is not yet released and its playback
            // thread is alive, then the wait blocks for at most releaseTimeoutMs. An earlier
            // release or a dead thread counts as released, so nothing is sent to a looper that
            // can't run it.
            synchronized (internalPlayer) {
                if (!internalPlayer.released && internalPlayer.playbackLooper.getThread().isAlive()) {
                    internalPlayer.handler.sendEmptyMessage(7);
                    internalPlayer.waitUninterruptibly(new FactorySupplier(2, internalPlayer),
                            internalPlayer.releaseTimeoutMs);
                    released = internalPlayer.released;
                } else {
                    released = true;
                }
            }
            // Reached only when the wait ended before the internal player marked itself released.
            if (!released) {
                player.listeners.sendEvent(10, new ListenerAction(6));
            }
            player.listeners.release();
            // A null token removes every pending callback and message, so no stale playback-info
            // update arrives afterwards.
            player.playbackInfoUpdateHandler.handler.removeCallbacksAndMessages(null);

            // Unregister the analytics collector from the bandwidth meter.
            BandwidthMeter bandwidthMeter = player.bandwidthMeter;
            DefaultAnalyticsCollector collector = player.analyticsCollector;
            CopyOnWriteArrayList<Dispatcher> handlers =
                    ((DefaultBandwidthMeter) bandwidthMeter).eventDispatcher.handlers;
            // CopyOnWriteArrayList iterates over a snapshot, so removing inside the loop is
            // allowed. Entries are matched to the collector by identity, and each match is flagged
            // released. The cast throws ClassCastException for any other BandwidthMeter type.
            for (Dispatcher entry : handlers) {
                if (entry.session == collector) {
                    entry.released = true;
                    handlers.remove(entry);
                }
            }

            PlaybackInfo playbackInfo = player.playbackInfo;
            if (playbackInfo.sleepingForOffload) {
                player.playbackInfo = playbackInfo.copyWithEstimatedPosition();
            }
            // Each step stores a new copy in player.playbackInfo. The two writes below then change
            // the copy the player now holds: the buffered position becomes the position, and the
            // total buffered duration becomes zero.
            PlaybackInfo masked = ExoPlayerImpl.maskPlaybackState(player.playbackInfo, 1);
            player.playbackInfo = masked;
            PlaybackInfo loading = masked.copyWithLoadingMediaPeriodId(masked.periodId);
            player.playbackInfo = loading;
            loading.bufferedPositionUs = loading.positionUs;
            player.playbackInfo.totalBufferedDurationUs = 0L;

            DefaultAnalyticsCollector analytics = player.analyticsCollector;
            HandlerWrapper analyticsHandler = analytics.handler;
            MediaUtil.checkNotNull(analyticsHandler);
            analyticsHandler.post(new PlayerTask(3, analytics));
            player.removeSurfaceCallbacks();
            Surface surface = player.ownedSurface;
            // Only a surface the player owns is released, and clearing the field keeps it from
            // being released twice.
            if (surface != null) {
                surface.release();
                player.ownedSurface = null;
            }
            player.currentCueGroup = CueGroup.EMPTY_TIME_ZERO;
        }
        // This runs whether or not a player existed, so a second call finds exoPlayer null and
        // pendingReset false and only detaches the view again.
        exoPlayer = null;
        playerView.setPlayer(null);
        // Cleared after dispatching, so one pending reset yields one false report.
        if (pendingReset) stateSink.dispatch(Boolean.FALSE);
        pendingReset = false;
    }

    /** Rethrows a checked exception without wrapping it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original exception is thrown unchanged.
        // The RuntimeException return type lets callers write throw rethrow(e).
        throw (T) thrown;
    }
}
