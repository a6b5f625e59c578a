// Stand-in for media3's PlaybackInfo (androidx.media3.exoplayer): a snapshot of the player's state and position.
package exoplayer;

import android.os.SystemClock;

import common.PlaybackException;

import playback.PlaylistTimeline;

import util.Util;

public final class PlaybackInfo {
    public PlaylistTimeline timeline;
    public MediaPeriodId periodId;
    /** 1 idle, 2 buffering, 3 ready, 4 ended. */
    public int playbackState;
    public boolean playWhenReady;
    public int playbackSuppressionReason;
    public boolean sleepingForOffload;
    /** The position at positionUpdateTimeMs. */
    public long positionUs;
    public long bufferedPositionUs;
    public long totalBufferedDurationUs;

    // The stand-in's own fields.
    public float speed;
    /** Util.TIME_UNSET until the media is loaded, and for media without a known end. */
    public long durationUs;
    /** SystemClock.elapsedRealtime() when positionUs was taken. */
    public long positionUpdateTimeMs;
    public PlaybackException playbackError;

    /** An idle snapshot at position 0. */
    PlaybackInfo(PlaylistTimeline timeline, MediaPeriodId periodId) {
        this.timeline = timeline;
        this.periodId = periodId;
        this.playbackState = 1;
        this.speed = 1f;
        this.durationUs = Util.TIME_UNSET;
        this.positionUpdateTimeMs = SystemClock.elapsedRealtime();
    }

    private PlaybackInfo(PlaybackInfo other) {
        this.timeline = other.timeline;
        this.periodId = other.periodId;
        this.playbackState = other.playbackState;
        this.playWhenReady = other.playWhenReady;
        this.playbackSuppressionReason = other.playbackSuppressionReason;
        this.sleepingForOffload = other.sleepingForOffload;
        this.bufferedPositionUs = other.bufferedPositionUs;
        this.totalBufferedDurationUs = other.totalBufferedDurationUs;
        this.speed = other.speed;
        this.durationUs = other.durationUs;
        this.playbackError = other.playbackError;
        // The copy's position is the estimate now, taken again from now on.
        long now = SystemClock.elapsedRealtime();
        this.positionUs = other.estimatedPositionUs(now);
        this.positionUpdateTimeMs = now;
    }

    /** Playing: ready, play-when-ready and not suppressed. */
    boolean isPlaying() {
        return playbackState == 3 && playWhenReady && playbackSuppressionReason == 0;
    }

    /** The position at the given elapsedRealtime: it advances at speed while playing, up to a known duration. */
    long estimatedPositionUs(long nowMs) {
        long position = positionUs;
        if (isPlaying()) {
            position += (long) ((nowMs - positionUpdateTimeMs) * 1000.0 * speed);
        }
        if (durationUs != Util.TIME_UNSET && position > durationUs) {
            position = durationUs;
        }
        return position;
    }

    long estimatedPositionUs() {
        return estimatedPositionUs(SystemClock.elapsedRealtime());
    }

    /** A copy whose position is re-based to now. */
    PlaybackInfo copy() {
        return new PlaybackInfo(this);
    }

    public PlaybackInfo copyWithEstimatedPosition() {
        return copy();
    }

    /** The stand-in loads only the playing period, so the loading period is that one. */
    public PlaybackInfo copyWithLoadingMediaPeriodId(MediaPeriodId loadingPeriodId) {
        return copy();
    }
}
