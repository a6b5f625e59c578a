// Stand-in for media3's ExoPlayerImpl (androidx.media3.exoplayer): the player's state machine on the application thread; it decodes and draws nothing.
package exoplayer;

import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.Surface;

import analytics.DefaultAnalyticsCollector;

import app.buffer.Dispatcher;

import common.PlaybackException;
import common.PlaybackParameters;

import events.ListenerAction;
import events.ListenerSet;

import playback.MediaSourceInfo;
import playback.PlayerBuilder;
import playback.PlaylistTimeline;

import source.DefaultMediaSourceFactory;
import source.RandomShuffleOrder;

import text.CueGroup;

import trackselection.TrackSelectionParameters;

import upstream.BandwidthMeter;
import upstream.DefaultBandwidthMeter;

import util.HandlerWrapper;
import util.Util;

import java.util.ArrayList;
import java.util.Random;

/**
 * Playing a playlist is inlined by the callers (media3's setMediaItems): they replace
 * mediaSourceHolders, resolve and mask the new PlaybackInfo, send message 17 to the playback
 * thread and call updatePlaybackInfo. notifyListeners() then prepares. The playback thread opens
 * the media and onSourceResult makes the player READY, or IDLE with an error.
 */
public final class ExoPlayerImpl {
    static final int STATE_IDLE = 1;
    static final int STATE_BUFFERING = 2;
    static final int STATE_READY = 3;
    static final int STATE_ENDED = 4;

    static final int EVENT_PLAYBACK_STATE_CHANGED = 4;
    static final int EVENT_IS_PLAYING_CHANGED = 7;
    static final int EVENT_PLAYER_ERROR = 10;

    public PlaybackInfo playbackInfo;
    public final ExoPlayerImplInternal internalPlayer;
    public final ListenerSet listeners = new ListenerSet();
    /** Application-thread handler for the playback thread's results and the end-of-media timer. */
    public final HandlerWrapper playbackInfoUpdateHandler;
    public final BandwidthMeter bandwidthMeter;
    public final DefaultAnalyticsCollector analyticsCollector;
    public final AudioBecomingNoisyManager audioBecomingNoisyManager = new AudioBecomingNoisyManager();
    public final WakeLockManager wakeLockManager = new WakeLockManager();
    public final WakeLockManager wifiLockManager = new WakeLockManager();
    /** The stand-in draws no video, so it never owns a surface. */
    public Surface ownedSurface;
    public CueGroup currentCueGroup = CueGroup.EMPTY_TIME_ZERO;
    public final DefaultMediaSourceFactory mediaSourceFactory;
    /** Operations sent to the playback thread (playlist changes, prepare); only counted. */
    public int pendingOperations;
    public final ArrayList<MediaSourceInfo> mediaSourceHolders = new ArrayList<>();
    public RandomShuffleOrder shuffleOrder = new RandomShuffleOrder(new int[0], new Random());
    /** Use lazy preparation for new playlist entries. */
    public final boolean useLazyPreparation = true;

    private final Looper applicationLooper = Looper.getMainLooper();
    private final boolean pauseAtEndOfMedia;
    private final Runnable endOfMediaTask = this::onEndOfMedia;
    private TrackSelectionParameters trackSelectionParameters = TrackSelectionParameters.DEFAULT;

    public ExoPlayerImpl(PlayerBuilder builder) {
        mediaSourceFactory = (DefaultMediaSourceFactory) builder.mediaSourceFactory.get();
        pauseAtEndOfMedia = builder.pauseAtEndOfMedia;
        playbackInfoUpdateHandler = new HandlerWrapper(new Handler(applicationLooper));
        analyticsCollector = new DefaultAnalyticsCollector(new HandlerWrapper(new Handler(applicationLooper)));
        DefaultBandwidthMeter meter = new DefaultBandwidthMeter();
        meter.eventDispatcher.handlers.add(new Dispatcher(new Handler(applicationLooper), analyticsCollector));
        bandwidthMeter = meter;
        playbackInfo = new PlaybackInfo(new PlaylistTimeline(mediaSourceHolders, shuffleOrder),
                new MediaPeriodId(new Object()));
        internalPlayer = new ExoPlayerImplInternal(this);
    }

    /** A copy of the snapshot in the given state. */
    public static PlaybackInfo maskPlaybackState(PlaybackInfo playbackInfo, int playbackState) {
        PlaybackInfo masked = playbackInfo.copy();
        masked.playbackState = playbackState;
        return masked;
    }

    /** Throws unless called on the application (main) looper. */
    public void ensureThread() {
        if (Looper.myLooper() != applicationLooper) {
            throw new IllegalStateException("Player is accessed on the wrong thread. Current thread: '"
                    + Thread.currentThread().getName() + "', expected thread: '"
                    + applicationLooper.getThread().getName() + "'");
        }
    }

    public int getPlaybackState() {
        ensureThread();
        return playbackInfo.playbackState;
    }

    public boolean getPlayWhenReady() {
        ensureThread();
        return playbackInfo.playWhenReady;
    }

    /** The position in milliseconds. */
    public long getCurrentPosition() {
        ensureThread();
        return Util.usToMs(playbackInfo.estimatedPositionUs());
    }

    public int getCurrentWindowIndex() {
        ensureThread();
        return applyPlaybackInfo(playbackInfo);
    }

    /** The playlist index of the snapshot's period, 0 when it has none. */
    public int applyPlaybackInfo(PlaybackInfo playbackInfo) {
        PlaylistTimeline timeline = playbackInfo.timeline;
        for (int index = 0; index < timeline.windowCount; index++) {
            if (timeline.holders.get(index).uid.equals(playbackInfo.periodId.uid)) {
                return index;
            }
        }
        return 0;
    }

    /** The snapshot's position now, in microseconds. */
    public long getContentPosition(PlaybackInfo playbackInfo) {
        return playbackInfo.estimatedPositionUs();
    }

    /** The period (its entry's uid) and position (µs) of a position in the timeline. */
    public Pair<Object, Long> resolvePosition(PlaylistTimeline timeline, int windowIndex, long positionMs) {
        Object uid = windowIndex >= 0 && windowIndex < timeline.windowCount
                ? timeline.holders.get(windowIndex).uid
                : playbackInfo.periodId.uid;
        return Pair.create(uid, Util.msToUs(Math.max(0, positionMs)));
    }

    /** A copy of the snapshot on a new timeline, at the resolved period and position. */
    public PlaybackInfo resolvePlaybackInfo(PlaybackInfo playbackInfo, PlaylistTimeline timeline, Pair<Object, Long> periodPosition) {
        PlaybackInfo resolved = playbackInfo.copy();
        resolved.timeline = timeline;
        resolved.periodId = new MediaPeriodId(periodPosition.first);
        resolved.positionUs = periodPosition.second;
        resolved.bufferedPositionUs = periodPosition.second;
        resolved.totalBufferedDurationUs = 0;
        // The new media's duration is known once the playback thread has opened it.
        resolved.durationUs = Util.TIME_UNSET;
        return resolved;
    }

    /**
     * Makes the snapshot current and tells the listeners what changed: a new error, then the
     * state, then isPlaying. The other arguments (media3's timeline and discontinuity reasons) are
     * not used by the stand-in.
     */
    public void updatePlaybackInfo(PlaybackInfo newInfo, int timelineChangeReason, boolean positionDiscontinuity,
            int discontinuityReason, long discontinuityPositionUs, int oldWindowIndex, boolean repeatCurrentItem) {
        PlaybackInfo old = playbackInfo;
        playbackInfo = newInfo;
        boolean newError = newInfo.playbackError != null && newInfo.playbackError != old.playbackError;
        boolean stateChanged = old.playbackState != newInfo.playbackState;
        boolean isPlayingChanged = old.isPlaying() != newInfo.isPlaying();
        scheduleEndOfMedia();
        if (newError) {
            listeners.sendEvent(EVENT_PLAYER_ERROR, new ListenerAction(2, newInfo.playbackError));
        }
        if (stateChanged) {
            listeners.sendEvent(EVENT_PLAYBACK_STATE_CHANGED, new ListenerAction(0, newInfo.playbackState));
        }
        if (isPlayingChanged) {
            listeners.sendEvent(EVENT_IS_PLAYING_CHANGED, new ListenerAction(1, newInfo.isPlaying()));
        }
    }

    /** media3's prepare(): only when idle, clears the error and starts loading. */
    public void notifyListeners() {
        ensureThread();
        PlaybackInfo info = playbackInfo;
        if (info.playbackState != STATE_IDLE) {
            return;
        }
        PlaybackInfo preparing = info.copy();
        preparing.playbackError = null;
        preparing.playbackState = info.timeline.isEmpty() ? STATE_ENDED : STATE_BUFFERING;
        pendingOperations++;
        internalPlayer.handler.sendEmptyMessage(ExoPlayerImplInternal.MSG_PREPARE);
        updatePlaybackInfo(preparing, 0, false, 0, Util.TIME_UNSET, -1, false);
    }

    /**
     * Plays or pauses. With pauseAtEndOfMedia, playing again after the pause at the end of the
     * media ends it.
     */
    public void setPlayWhenReady(int reason, boolean playWhenReady) {
        ensureThread();
        PlaybackInfo info = playbackInfo;
        if (info.playWhenReady == playWhenReady) {
            return;
        }
        PlaybackInfo next = info.copy();
        next.playWhenReady = playWhenReady;
        if (playWhenReady && pauseAtEndOfMedia && next.playbackState == STATE_READY && atEnd(next)) {
            next.playbackState = STATE_ENDED;
        }
        updatePlaybackInfo(next, 0, false, 0, Util.TIME_UNSET, -1, false);
    }

    /** Sets the speed of the position clock; no event. */
    public void setPlaybackParameters(PlaybackParameters parameters) {
        ensureThread();
        PlaybackInfo next = playbackInfo.copy();
        next.speed = parameters.speed;
        updatePlaybackInfo(next, 0, false, 0, Util.TIME_UNSET, -1, false);
    }

    /** Moves the position (negative means 0) without a state change. */
    public void seekTo(int windowIndex, long positionMs, boolean repeatCurrentItem) {
        ensureThread();
        PlaybackInfo info = playbackInfo;
        if (!info.timeline.isEmpty() && (windowIndex < 0 || windowIndex >= info.timeline.windowCount)) {
            return;
        }
        PlaybackInfo next = info.copy();
        long positionUs = Util.msToUs(Math.max(0, positionMs));
        if (next.durationUs != Util.TIME_UNSET && positionUs > next.durationUs) {
            positionUs = next.durationUs;
        }
        next.positionUs = positionUs;
        next.bufferedPositionUs = positionUs;
        updatePlaybackInfo(next, 0, true, 1, Util.TIME_UNSET, -1, repeatCurrentItem);
    }

    public TrackSelectionParameters getTrackSelectionParameters() {
        ensureThread();
        return trackSelectionParameters;
    }

    public void setTrackSelectionParameters(TrackSelectionParameters parameters) {
        ensureThread();
        trackSelectionParameters = parameters;
    }

    /** The stand-in has no video surface, so there is nothing to remove. */
    public void removeSurfaceCallbacks() {
    }

    /**
     * The playback thread opened the entry uid: READY with the media's duration, or IDLE with the
     * error. A result for an entry that is no longer loading is ignored.
     */
    void onSourceResult(Object uid, PlaybackException error, long durationUs) {
        PlaybackInfo info = playbackInfo;
        if (info.playbackState != STATE_BUFFERING || !uid.equals(info.periodId.uid)) {
            return;
        }
        PlaybackInfo next = info.copy();
        if (error != null) {
            next.playbackState = STATE_IDLE;
            next.playbackError = error;
        } else {
            next.playbackState = STATE_READY;
            next.durationUs = durationUs;
            if (durationUs != Util.TIME_UNSET && next.positionUs > durationUs) {
                next.positionUs = durationUs;
            }
            next.bufferedPositionUs = durationUs != Util.TIME_UNSET ? durationUs : next.positionUs;
        }
        updatePlaybackInfo(next, 0, false, 0, Util.TIME_UNSET, -1, false);
    }

    private static boolean atEnd(PlaybackInfo info) {
        return info.durationUs != Util.TIME_UNSET && info.estimatedPositionUs() >= info.durationUs;
    }

    /** While playing media of known duration, the timer fires when the position reaches the end. */
    private void scheduleEndOfMedia() {
        Handler handler = playbackInfoUpdateHandler.handler;
        handler.removeCallbacks(endOfMediaTask);
        PlaybackInfo info = playbackInfo;
        if (!info.isPlaying() || info.durationUs == Util.TIME_UNSET || info.speed <= 0) {
            return;
        }
        long remainingUs = info.durationUs - info.estimatedPositionUs();
        long delayMs = remainingUs <= 0 ? 0 : (long) Math.ceil(remainingUs / 1000.0 / info.speed);
        handler.postDelayed(endOfMediaTask, delayMs);
    }

    /** Pauses at the end (pauseAtEndOfMedia) or ends. */
    private void onEndOfMedia() {
        PlaybackInfo info = playbackInfo;
        if (!info.isPlaying() || info.durationUs == Util.TIME_UNSET) {
            return;
        }
        if (info.durationUs - info.estimatedPositionUs() > 1000) {
            scheduleEndOfMedia();
            return;
        }
        PlaybackInfo next = info.copy();
        next.positionUs = info.durationUs;
        if (pauseAtEndOfMedia) {
            next.playWhenReady = false;
        } else {
            next.playbackState = STATE_ENDED;
        }
        updatePlaybackInfo(next, 0, false, 0, Util.TIME_UNSET, -1, false);
    }
}
