// Stand-in for media3's ExoPlayerImplInternal (androidx.media3.exoplayer): the playback thread, which opens the media and reports back.
package exoplayer;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import common.PlaybackException;

import playback.SourceHolder;
import playback.SourceListMessage;

import util.HandlerWrapper;
import util.Util;

public final class ExoPlayerImplInternal implements Handler.Callback {
    static final int MSG_PREPARE = 0;
    static final int MSG_RELEASE = 7;
    static final int MSG_SET_MEDIA_SOURCES = 17;

    /** Set on the playback thread under this object's lock, then notifyAll(). */
    public boolean released;
    public final Looper playbackLooper;
    /** Messages to the playback thread: 17 sources, 0 prepare, 7 release. */
    public final HandlerWrapper handler;
    public final long releaseTimeoutMs = 500;

    private final ExoPlayerImpl player;
    private final HandlerThread thread;

    // Only touched on the playback thread.
    private boolean prepared;
    private SourceListMessage sources;

    ExoPlayerImplInternal(ExoPlayerImpl player) {
        this.player = player;
        thread = new HandlerThread("ExoPlayer:Playback", Process.THREAD_PRIORITY_AUDIO);
        thread.start();
        playbackLooper = thread.getLooper();
        handler = new HandlerWrapper(new Handler(playbackLooper, this));
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_SET_MEDIA_SOURCES:
                sources = (SourceListMessage) msg.obj;
                if (prepared) {
                    load();
                }
                return true;
            case MSG_PREPARE:
                prepared = true;
                load();
                return true;
            case MSG_RELEASE:
                handler.handler.removeCallbacksAndMessages(null);
                synchronized (this) {
                    released = true;
                    notifyAll();
                }
                thread.quit();
                return true;
            default:
                return false;
        }
    }

    /** Opens the current entry and posts the result (its duration or error) to the application thread. */
    private void load() {
        SourceListMessage list = sources;
        if (list == null || list.windowIndex < 0 || list.windowIndex >= list.holders.size()) {
            return;
        }
        SourceHolder holder = list.holders.get(list.windowIndex);
        long durationUs = Util.TIME_UNSET;
        PlaybackException error = null;
        try {
            durationUs = holder.source.open();
        } catch (PlaybackException e) {
            error = e;
        } catch (RuntimeException e) {
            error = new PlaybackException("Unexpected error opening the media", e,
                    PlaybackException.ERROR_CODE_IO_UNSPECIFIED);
        }
        if (error != null) {
            // As after any playback error, the player is idle until it is prepared again.
            prepared = false;
        }
        Object uid = holder.uid;
        PlaybackException result = error;
        long duration = durationUs;
        player.playbackInfoUpdateHandler.post(() -> player.onSourceResult(uid, result, duration));
    }

    /**
     * Waits until condition.get() is TRUE or timeoutMs of real time have passed. An interrupt does
     * not end the wait; the thread's interrupt flag is restored afterwards.
     */
    public synchronized void waitUninterruptibly(FactorySupplier condition, long timeoutMs) {
        long deadlineNs = System.nanoTime() + timeoutMs * 1_000_000L;
        boolean interrupted = false;
        while (!Boolean.TRUE.equals(condition.get())) {
            long remainingNs = deadlineNs - System.nanoTime();
            if (remainingNs <= 0) {
                break;
            }
            try {
                wait(Math.max(1, remainingNs / 1_000_000L));
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
