/*
 * Hosts a full-screen video player that is started from a JSON payload passed in the launching
 * intent, and reports playback results back as JSON events through a main-thread handler. onCreate
 * and onNewIntent parse the payload and hand it to startPlayback. startPlayback creates one
 * ExoPlayerImpl lazily, builds a single HLS media item with its side-loaded subtitles, and swaps
 * it into the player's playlist. Remote keys are routed through dispatchKeyEvent to the track
 * dialog, the play/pause toggle, the controller or finish(). onStop pauses playback, and onDestroy
 * releases the player and sends at most one "ended" event, guarded by endedReported.
 */
package com.mimelin.playarr.tv.player;

import upstream.DefaultDataSourceFactory;
import upstream.SourceOptions;

import common.SubtitleConfiguration;

import exoplayer.ExoPlayerImpl;
import playback.SourceListMessage;
import exoplayer.ExoPlayerImplInternal;
import exoplayer.FactorySupplier;
import playback.SourceHolder;
import exoplayer.PlaybackInfo;
import playback.PlaylistTimeline;
import playback.PlayerBuilder;

import ui.PlayerView;

import tasks.HideRunnable;

import source.RandomShuffleOrder;
import source.DefaultMediaSourceFactory;

import app.player.PlayerHolder;
import playback.PlaybackPayload;
import playback.PlayerListener;
import playback.SubtitleTrack;
import playback.TrackChoiceListener;
import playback.TrackOption;

import trackselection.TrackSelectionParameters;

import upstream.DefaultBandwidthMeter;

import app.update.UpdateChecker;

import com.google.common.collect.ImmutableList;

import common.ClippingConfigurationBuilder;

import kotlin.Pair;

import kotlin.collections.CollectionsKt;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

import common.MediaItem;
import common.MediaMetadataHolder;
import common.MimeTypes;
import common.DrmConfigurationBuilder;
import common.ClippingProperties;
import common.LiveConfiguration;
import common.MediaSpec;
import common.RequestMetadata;
import tasks.PostedTask;

import util.HandlerWrapper;

import com.mimelin.playarr.tv.R;

public final class NativePlayerActivity extends Activity {
    /**
     * Bound to the main looper, so hideOverlayTask always runs on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The payload currently playing. It is replaced on every startPlayback call, and
     * showTrackDialog reads its trackOptions.
     */
    public PlaybackPayload payload;
    public PlayerView playerView;
    /**
     * Null until the first startPlayback call. After that the same instance is reused for every
     * new payload until onDestroy releases it and sets this back to null.
     */
    public ExoPlayerImpl player;
    /**
     * Kept so that a dialog that is still open can be dismissed before a new one is shown, when
     * playback restarts, or in onDestroy.
     */
    public AlertDialog trackDialog;
    /**
     * Cleared by onNewIntent before each new payload starts.
     */
    public boolean startReported;
    /**
     * Set by reportEnded, and also by the invalid-payload path in onCreate so that onDestroy sends
     * no extra "ended" event after the "error" event.
     */
    public boolean endedReported;
    /**
     * Sent as positionSec in the "ended" event. onDestroy refreshes it just before release unless
     * the player state is 1.
     */
    public double positionSec;

    /** TV back button: short press hides the controller or exits, long press opens the track dialog. */
    public boolean backLongPressed;

    /**
     * Posted 10 s after onStart, and removed in onStop and onDestroy so it cannot run once the
     * activity is no longer started.
     */
    public final HideRunnable hideOverlayTask = new HideRunnable(3, this);

    /** Posts an event as JSON through the bridge's main-thread handler. */
    public static void sendEvent(String kind, Pair<?, ?>... data) {
        // JSONObject.put throws the checked JSONException, for example for a NaN or infinite
        // double, and sneakyThrow rethrows it unwrapped.
        try {
            JSONObject json = new JSONObject().put("kind", kind);
            // Each Pair adds its first as the key and its second as the value, and a later field
            // with the same key overwrites an earlier one.
            for (Pair<?, ?> field : data) json.put((String) field.getFirst(), field.getSecond());
            String message = json.toString();
            PlayerHolder.mainHandler.post(new PostedTask(11, message));
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /** Reports the ended event exactly once for this activity. */
    public final void reportEnded(boolean completed) {
        // Once set, the flag is never cleared, so any later call returns here without sending
        // anything.
        if (endedReported) return;
        endedReported = true;
        sendEvent(
            "ended",
            new Pair<>("positionSec", positionSec),
            new Pair<>("completed", completed)
        );
    }

    /** Shows the track choice dialog. */
    public final void showTrackDialog() {
        PlaybackPayload p = payload;
        if (p == null) return;
        Dialog existing = trackDialog;
        // Dismissed first so that repeated MENU or long-BACK presses never stack dialogs.
        if (existing != null) existing.dismiss();

        List<TrackOption> tracks = p.trackOptions;
        ArrayList<String> labels = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(tracks, 10));
        Iterator it = tracks.iterator();
        while (it.hasNext()) labels.add(((TrackOption) it.next()).label);
        String offLabel = getString(R.string.subtitles_off);
        // The off entry always sits last, at index tracks.size(), after one label per track
        // option.
        labels.add(offLabel);

        Iterator any = tracks.iterator();
        // Stays -1, meaning no item is checked, when no option is marked selected. The off entry
        // is therefore never preselected. With options [A, B*], selected becomes 1.
        int selected = -1;
        int i = 0;
        while (any.hasNext()) {
            if (((TrackOption) any.next()).selected) {
                selected = i;
                break;
            }
            i++;
        }

        trackDialog = new AlertDialog.Builder(this)
            .setTitle(R.string.cancel)
            .setSingleChoiceItems(
                labels.toArray(new String[0]),
                selected,
                new TrackChoiceListener(this, tracks)
            )
            .create();
        trackDialog.show();
    }

    /** Loads a payload, creating the player on first use. */
    public final void startPlayback(PlaybackPayload p) {
        payload = p;
        Dialog dialog = trackDialog;
        // Any open dialog lists the previous payload's options, so it is closed before the new
        // payload takes over.
        if (dialog != null) dialog.dismiss();

        ExoPlayerImpl existing = player;
        if (existing == null) {
            SourceOptions factory = new SourceOptions(0);
            // The user agent is the fixed prefix followed by the app's version name, and redirects
            // between http and https are followed.
            factory.userAgent = "PlayarrTV-Native/".concat(helpers.AppUtils.getVersionName(this));
            factory.allowCrossProtocolRedirects = true;
            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(factory);
            PlayerBuilder builder = new PlayerBuilder(this);
            extractor.DefaultExtractorsFactory extractors = new extractor.DefaultExtractorsFactory();
            DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory, extractors);
            util.Assertions.checkState(!builder.built);
            builder.mediaSourceFactory = new FactorySupplier(1, mediaSourceFactory);
            util.Assertions.checkState(!builder.built);
            // built is set only after both checkState calls and just before the ExoPlayerImpl is
            // built from this builder.
            builder.built = true;
            ExoPlayerImpl created = new ExoPlayerImpl(builder);
            // The listener is registered before the player is attached to the view and before any
            // media is set.
            created.listeners.add(new PlayerListener(this, created));
            player = created;
            playerView.setPlayer(created);
            existing = created;
        }

        List<SubtitleTrack> tracks = p.subtitles;
        ArrayList<SubtitleTrack> subtitles = new ArrayList<>();
        Iterator<SubtitleTrack> it = tracks.iterator();
        while (it.hasNext()) {
            SubtitleTrack element = it.next();
            // Subtitles with an empty url are skipped here and never reach the media item.
            if (element.url.length() > 0) subtitles.add(element);
        }
        ArrayList<SubtitleConfiguration> entries = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(subtitles, 10));
        Iterator<SubtitleTrack> sub = subtitles.iterator();
        while (sub.hasNext()) {
            SubtitleTrack s = sub.next();
            Uri uri = Uri.parse(s.url);
            SubtitleConfiguration.Builder config = new SubtitleConfiguration.Builder();
            config.uri = uri;
            // Every side-loaded subtitle is declared as WebVTT.
            config.mimeType = MimeTypes.normalizeMimeType("text/vtt");
            config.language = s.language.length() == 0 ? null : s.language;
            // An empty label falls back to the language. Label "" with language "en" gives label
            // "en", while an empty language becomes a null language.
            config.label = s.label.length() == 0 ? s.language : s.label;
            if (s.isDefault) config.selectionFlags = 1;
            entries.add(new SubtitleConfiguration(config));
        }

        common.LiveConfigurationBuilder liveConfiguration = new common.LiveConfigurationBuilder();
        ClippingConfigurationBuilder clippingConfiguration = new ClippingConfigurationBuilder();
        new DrmConfigurationBuilder();
        // Copied once, and shared by the media item's local configuration.
        ImmutableList subtitleConfigurations = ImmutableList.copyOf(entries);
        String url = p.url;
        MediaSpec localConfiguration = null;
        if (url != null) {
            // The url is always declared as HLS, whatever its extension. A null url leaves
            // localConfiguration null.
            localConfiguration = new MediaSpec(
                Uri.parse(url),
                "application/x-mpegURL",
                null,
                Collections.EMPTY_LIST,
                subtitleConfigurations,
                util.Util.TIME_UNSET
            );
        }
        // The item has an empty id, default clipping and live settings, and empty metadata.
        MediaItem item = new MediaItem(
            "",
            new ClippingProperties(clippingConfiguration),
            localConfiguration,
            new LiveConfiguration(liveConfiguration),
            MediaMetadataHolder.EMPTY,
            RequestMetadata.EMPTY
        );

        // Starts from the player's current parameters, so only the track-type toggle below changes
        // between payloads.
        TrackSelectionParameters.Builder parameters = new TrackSelectionParameters.Builder(existing.getTrackSelectionParameters());
        boolean subtitlesOff = true;
        // This is decided from the unfiltered subtitle list, so a default entry with an empty url
        // still leaves the track type enabled. An empty list, or one with no default entry,
        // disables it.
        if (tracks != null) {
            Collection<?> c = tracks;
            if (c.isEmpty()) {
                subtitlesOff = true;
            } else {
                Iterator<?> scan = tracks.iterator();
                while (true) {
                    if (!scan.hasNext()) {
                        subtitlesOff = true;
                        break;
                    }
                    if (((SubtitleTrack) scan.next()).isDefault) {
                        subtitlesOff = false;
                        break;
                    }
                }
            }
        }
        // Track type 3 is turned off when subtitlesOff is true and back on otherwise.
        parameters.setTrackTypeDisabled(3, subtitlesOff);
        existing.setTrackSelectionParameters(new TrackSelectionParameters(parameters));

        // Seconds become whole milliseconds, truncating toward zero, so 12.5 gives 12500. Negative
        // starts are clamped to 0.
        long seekMs = (long) (p.startPositionSec * 1000);
        if (seekMs < 0) seekMs = 0;

        // Replace the player's playlist with the single item, starting at seekMs.
        ImmutableList items = ImmutableList.of(item);
        // One media source is created per item through the player's mediaSourceFactory. Here that
        // is always exactly one.
        existing.ensureThread();
        ArrayList<Object> sources = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            MediaItem mediaItem = (MediaItem) items.get(i);
            sources.add(existing.mediaSourceFactory.create(mediaItem));
        }
        existing.ensureThread();
        existing.applyPlaybackInfo(existing.playbackInfo);
        existing.getCurrentPosition();
        existing.pendingOperations++;
        ArrayList holders = existing.mediaSourceHolders;
        // Every existing holder is removed, last index first, so the old playlist is dropped
        // entirely.
        if (!holders.isEmpty()) {
            int size = holders.size();
            for (int i = size - 1; i >= 0; i--) {
                holders.remove(i);
            }
            RandomShuffleOrder shuffle = existing.shuffleOrder;
            int[] order = shuffle.indices;
            // Shuffle indices below size are dropped and the rest shift down by size. With size 2
            // and indices {1, 0}, both go and remaining is empty.
            int[] remaining = new int[order.length - size];
            int removed = 0;
            for (int i = 0; i < order.length; i++) {
                int index = order[i];
                if (index >= 0 && index < size) {
                    removed++;
                } else {
                    int target = i - removed;
                    if (index >= 0) {
                        index -= size;
                    }
                    remaining[target] = index;
                }
            }
            // The new shuffle order gets a fresh Random seeded from the old one, so the random
            // sequence carries on from it.
            long seed = shuffle.random.nextLong();
            Random random = new Random(seed);
            existing.shuffleOrder = new RandomShuffleOrder(remaining, random);
        }
        ArrayList<SourceHolder> added = new ArrayList<>();
        for (int i = 0; i < sources.size(); i++) {
            source.MediaSource source = (source.MediaSource) sources.get(i);
            SourceHolder holder = new SourceHolder(source, existing.useLazyPreparation);
            added.add(holder);
            // The new holders are inserted from index 0, in source order.
            holders.add(i, new playback.MediaSourceInfo(holder.uid, holder.source));
        }
        // Extends the shuffle order by the number of holders just added, so it again covers the
        // whole playlist.
        existing.shuffleOrder = existing.shuffleOrder.cloneAndInsert(added.size());
        PlaylistTimeline timeline = new PlaylistTimeline(holders, existing.shuffleOrder);
        boolean empty = timeline.isEmpty();
        int windowCount = timeline.windowCount;
        // A non-empty timeline with no windows is rejected by throwing StartPositionException.
        if (!empty && windowCount <= 0) {
            throw new common.StartPositionException();
        }
        // The playback position is resolved for window 0 at seekMs against the new timeline.
        PlaybackInfo info = existing.resolvePlaybackInfo(existing.playbackInfo, timeline, existing.resolvePosition(timeline, 0, seekMs));
        int state = info.playbackState;
        // State 1 is kept. Any other state becomes 2 when the timeline has windows and 4
        // otherwise, so a single item gives 2.
        if (state != 1) {
            if (!timeline.isEmpty() && windowCount > 0) {
                state = 2;
            } else {
                state = 4;
            }
        }
        PlaybackInfo updated = ExoPlayerImpl.maskPlaybackState(info, state);
        // For example, 12500 ms becomes 12,500,000 µs for the internal player.
        long startUs = util.Util.msToUs(seekMs);
        RandomShuffleOrder shuffleOrder = existing.shuffleOrder;
        // The new holders, the shuffle order, start window 0 and the start time are handed to the
        // internal player's handler as message 17.
        existing.internalPlayer.handler.obtain(17, new SourceListMessage(added, shuffleOrder, 0, startUs)).sendToTarget();
        // The discontinuity flag is true only when the period uid changed and the previous
        // timeline was not empty.
        existing.updatePlaybackInfo(updated, 0, !existing.playbackInfo.periodId.uid.equals(updated.periodId.uid) && !existing.playbackInfo.timeline.isEmpty(), 4, existing.getContentPosition(updated), -1, false);
        existing.notifyListeners();
        existing.ensureThread();
        // Playback begins as soon as the player is ready, which onStop later undoes.
        existing.setPlayWhenReady(1, true);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The controller hides 4 s after its last use and on touch, and the subtitle button is
        // shown.
        PlayerView view = new PlayerView(this);
        view.setBackgroundColor(getColor(R.color.background));
        view.setShowSubtitleButton(true);
        view.setControllerShowTimeoutMs(4000);
        view.setControllerHideOnTouch(true);
        playerView = view;
        setContentView(view);

        PlaybackPayload parsed = null;
        Intent intent = getIntent();
        if (intent != null) {
            // The payload arrives as a JSON string in the "payload" extra. A missing extra or a
            // constructor exception leaves parsed null.
            String raw = intent.getStringExtra("payload");
            if (raw != null) {
                try {
                    parsed = new PlaybackPayload(raw);
                } catch (Exception e) {
                    Log.w("PlayarrNative", "unparseable payload", e);
                }
            }
        }
        PlaybackPayload p = parsed;
        // Setting endedReported before finish() stops onDestroy's reportEnded(false) from
        // following the error event.
        if (p == null) {
            endedReported = true;
            sendEvent(
                "error",
                new Pair<>("positionSec", 0.0),
                new Pair<>("message", "invalid payload")
            );
            finish();
            return;
        }

        startPlayback(p);
        // The hint appears only when there is more than one track option.
        if (p.trackOptions.size() > 1) {
            Toast.makeText(this, R.string.server_dialog_title, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so that a later getIntent returns this intent rather than the one that first
        // launched the activity.
        setIntent(intent);

        PlaybackPayload p = null;
        String raw = intent.getStringExtra("payload");
        if (raw != null) {
            try {
                p = new PlaybackPayload(raw);
            } catch (Exception e) {
                Log.w("PlayarrNative", "unparseable payload", e);
            }
        }
        // A missing or unparseable payload is ignored, and the current playback continues
        // unchanged.
        if (p == null) return;

        // Cleared before startPlayback, so startReported is false when the new payload begins.
        startReported = false;
        startPlayback(p);
    }

    @Override
    public final void onStart() {
        super.onStart();
        // The static flag is true only between onStart and onStop.
        UpdateChecker.videoPlaying = true;
        handler.postDelayed(hideOverlayTask, 10000L);
    }

    @Override
    public final void onStop() {
        UpdateChecker.videoPlaying = false;
        handler.removeCallbacks(hideOverlayTask);
        ExoPlayerImpl paused = player;
        if (paused != null) {
            paused.ensureThread();
            // This mirrors the setPlayWhenReady(1, true) that ends startPlayback. onStart never
            // calls it, so returning to the foreground does not resume by itself.
            paused.setPlayWhenReady(1, false);
        }
        super.onStop();
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();

        if (code != KeyEvent.KEYCODE_BACK) {
            // MENU opens the dialog on key-up, and its key-down is also consumed so nothing else
            // reacts to it.
            if (code == KeyEvent.KEYCODE_MENU) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    showTrackDialog();
                    return true;
                }
                return true;
            }
            // Keys other than BACK, MENU and MEDIA_PLAY_PAUSE keep their default handling.
            if (code != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                return super.dispatchKeyEvent(event);
            }
            if (event.getAction() == KeyEvent.ACTION_UP) {
                ExoPlayerImpl p = player;
                if (p != null) {
                    // Toggles by passing the inverse of getPlayWhenReady() to setPlayWhenReady(1,
                    // ...). With no player the key is still consumed.
                    boolean willPlay = !p.getPlayWhenReady();
                    p.ensureThread();
                    p.setPlayWhenReady(1, willPlay);
                    return true;
                }
                return true;
            }
            return true;
        }

        // BACK is always consumed. Actions other than down and up do nothing.
        int action = event.getAction();
        if (action != KeyEvent.ACTION_DOWN) {
            if (action != KeyEvent.ACTION_UP) return true;
            // A key-up that ends a long press only clears the flag, so releasing the key neither
            // hides the controller nor exits.
            boolean wasLong = backLongPressed;
            backLongPressed = false;
            if (wasLong) return true;

            ui.PlayerControlView controller = playerView.controller;
            // With no controller, or a controller not fully visible, a short press leaves.
            // Otherwise it only hides the controller.
            if (controller == null || !controller.isFullyVisible()) {
                finish();
                return true;
            }
            ui.PlayerControlView hide = playerView.controller;
            if (hide != null) hide.hide();
            return true;
        }

        // The first repeated key-down marks the press as long and opens the dialog once. Further
        // repeats and the initial down are swallowed.
        if (event.getRepeatCount() > 0 && !backLongPressed) {
            backLongPressed = true;
            showTrackDialog();
            return true;
        }
        return true;
    }

    @Override
    public final void onDestroy() {
        // The dialog and pending hide task are cleared before the player is torn down.
        Dialog dialog = trackDialog;
        if (dialog != null) dialog.dismiss();
        handler.removeCallbacks(hideOverlayTask);

        ExoPlayerImpl active = player;
        if (active != null) {
            // Unless the state is 1 (idle), positionSec is refreshed as getCurrentPosition() /
            // 1000, so 90500 gives 90.5. Otherwise the last stored value is reported.
            if (active.getPlaybackState() != 1) {
                positionSec = active.getCurrentPosition() / 1000.0;
            }
            // Release the player.
            StringBuilder builder = new StringBuilder("Release ")
                    .append(Integer.toHexString(System.identityHashCode(active))).append(" [AndroidXMedia3/1.6.1] [")
                    .append(util.Util.DEVICE_DEBUG_INFO).append("] [");
            String registered;
            synchronized (common.MediaLibraryInfo.class) {
                registered = common.MediaLibraryInfo.registeredModulesString;
            }
            // Logs the release with the player's identity hash, the device info and the registered
            // modules, read under the class lock.
            util.MediaUtil.logInfo("ExoPlayerImpl", builder.append(registered).append("]").toString());
            active.ensureThread();
            // The audio-becoming-noisy handling is turned off and the wake and wifi locks are let
            // go before the internal player stops.
            active.audioBecomingNoisyManager.disable();
            active.wakeLockManager.setStayAwake(false);
            active.wifiLockManager.setStayAwake(false);
            ExoPlayerImplInternal internal = active.internalPlayer;
            boolean released;
            synchronized (internal) {
                // Release is requested only while the internal player is unreleased and its thread
                // is alive. The call then waits up to releaseTimeoutMs and reads released again.
                if (!internal.released && internal.playbackLooper.getThread().isAlive()) {
                    internal.handler.sendEmptyMessage(7);
                    internal.waitUninterruptibly(new FactorySupplier(2, internal), internal.releaseTimeoutMs);
                    released = internal.released;
                } else {
                    released = true;
                }
            }
            // released is true when the internal side was already released or its thread is dead.
            // Only an incomplete release sends event 10 through listeners.
            if (!released) {
                active.listeners.sendEvent(10, new events.ListenerAction(6));
            }
            // After the final listener event, the listener set is released and any queued
            // playback-info updates are dropped.
            active.listeners.release();
            active.playbackInfoUpdateHandler.handler.removeCallbacksAndMessages(null);
            upstream.BandwidthMeter bandwidthMeter = active.bandwidthMeter;
            analytics.DefaultAnalyticsCollector analytics = active.analyticsCollector;
            // Dispatchers owned by this player's analytics collector are marked released and
            // detached from the bandwidth meter. CopyOnWriteArrayList allows removal during this
            // loop.
            CopyOnWriteArrayList<app.buffer.Dispatcher> listeners = ((DefaultBandwidthMeter) bandwidthMeter).eventDispatcher.handlers;
            for (app.buffer.Dispatcher listener : listeners) {
                if (listener.session == analytics) {
                    listener.released = true;
                    listeners.remove(listener);
                }
            }
            PlaybackInfo info = active.playbackInfo;
            // When sleeping for offload, the position is first brought up to date by
            // copyWithEstimatedPosition.
            if (info.sleepingForOffload) {
                active.playbackInfo = info.copyWithEstimatedPosition();
            }
            // The stored state is forced to 1 and buffering is reset, so the buffered position
            // equals the current position and the total buffered duration is 0.
            PlaybackInfo idle = ExoPlayerImpl.maskPlaybackState(active.playbackInfo, 1);
            active.playbackInfo = idle;
            PlaybackInfo reset = idle.copyWithLoadingMediaPeriodId(idle.periodId);
            active.playbackInfo = reset;
            reset.bufferedPositionUs = reset.positionUs;
            active.playbackInfo.totalBufferedDurationUs = 0L;
            analytics.DefaultAnalyticsCollector collector = active.analyticsCollector;
            HandlerWrapper collectorHandler = collector.handler;
            util.MediaUtil.checkNotNull(collectorHandler);
            // The analytics collector's own release work runs on its handler, which must exist.
            collectorHandler.post(new exoplayer.PlayerTask(3, collector));
            active.removeSurfaceCallbacks();
            // Only a surface the player created itself is released here, and the reference is then
            // cleared.
            Surface surface = active.ownedSurface;
            if (surface != null) {
                surface.release();
                active.ownedSurface = null;
            }
            active.currentCueGroup = text.CueGroup.EMPTY_TIME_ZERO;
        }
        // Cleared so that nothing can use the released player. reportEnded then sends
        // completed=false with the position captured above, unless an end was already reported.
        player = null;
        reportEnded(false);
        super.onDestroy();
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generic erasure lets the original throwable escape without being wrapped or declared,
        // and the RuntimeException return type lets callers write "throw sneakyThrow(th)".
        throw (T) thrown;
    }
}
