/*
 * Runs actions on the MainActivity held in target, choosing the action by the integer kind. invoke
 * handles actions without arguments: it can finish the activity, reload the entry, or open the
 * server input dialog or the options dialog. dispatch handles actions with one argument: it can
 * set the video-playing flag, start native HLS playback from a JSON payload, or apply a JSON
 * control command. A start reuses the player or creates it on first use, replaces the playlist
 * with one item, positions it at startSec and plays. A start also makes the web view transparent,
 * and a later stop restores its background. equals, hashCode and toString compare and print
 * instances by name, signature and owner.
 */
package app.bridge;

import upstream.DefaultDataSourceFactory;
import upstream.SourceOptions;

import exoplayer.FactorySupplier;
import playback.MediaSourceInfo;
import exoplayer.PlaybackInfo;
import playback.PlayerBuilder;
import exoplayer.ExoPlayerImpl;
import playback.PlaylistTimeline;
import playback.SourceHolder;
import playback.SourceListMessage;

import source.DefaultMediaSourceFactory;
import source.MediaSource;
import source.RandomShuffleOrder;

import com.google.common.collect.ImmutableList;

import common.ClippingConfigurationBuilder;
import extractor.DefaultExtractorsFactory;

import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;

import app.player.NativePlayer;
import app.player.PlayerListener;
import app.update.InputDialog;
import app.update.OptionsDialog;

import com.mimelin.playarr.tv.MainActivity;
import com.mimelin.playarr.tv.R;

import kotlin.jvm.functions.Function0;
import functions.OptionAction;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KDeclarationContainer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import kotlin.text.StringsKt;

import org.json.JSONObject;

import common.ClippingProperties;
import common.LiveConfigurationBuilder;
import common.LiveConfiguration;
import common.RequestMetadata;
import common.LoadControlConfig;
import common.MediaItem;
import common.MediaMetadataHolder;
import common.MediaSpec;
import common.DrmConfigurationBuilder;
import common.PlaybackParameters;
import common.StartPositionException;

import helpers.AppUtils;

import util.Assertions;
import util.Util;

import kotlin.Pair;
import kotlin.Unit;

public final class NativeBridgeCallback implements Function0, OptionAction, Serializable {

    /**
     * Always false, because the only constructor sets it that way. It chooses between a package
     * owner and a class owner in getOwner.
     */
    public final boolean isTopLevel;

    public final int arity;

    /**
     * Always 0. It still takes part in equals.
     */
    public final int flags;

    public final String name;

    public final String signature;

    public final Object target;

    /**
     * Chooses the branch taken by invoke and dispatch, so each instance stands for exactly one
     * action.
     */
    public final int kind;

    /**
     * Filled in lazily by equals and toString, where it is always set to this. It is transient, so
     * it is not serialized.
     */
    public transient NativeBridgeCallback resolved;

    /**
     * flags and isTopLevel are fixed, so two instances differ only in arity, target, name,
     * signature and kind.
     */
    public NativeBridgeCallback(int arity, Object target, String name, String signature, int kind) {
        this.kind = kind;
        this.target = target;
        this.name = name;
        this.signature = signature;
        this.isTopLevel = false;
        this.arity = arity;
        this.flags = 0;
    }

    /**
     * The constructor always sets isTopLevel to false, so this yields MainActivity's KClass.
     */
    public final KDeclarationContainer getOwner() {
        if (this.isTopLevel) {
            return Reflection.getOrCreateKotlinPackage(MainActivity.class);
        }
        return Reflection.getOrCreateKotlinClass(MainActivity.class);
    }

    @Override
    public Object invoke() {
        // Kinds 1, 5 and 9 finish the activity, and kinds 7 and 10 reload the entry. Kind 4 opens
        // the options dialog. Every other kind, including 11, reaches default and opens the input
        // dialog prefilled with the current base URL.
        switch (this.kind) {
            case 1:
                ((MainActivity) this.target).finish();
                return Unit.INSTANCE;
            case 2:
            case 3:
            case 6:
            case 8:
            default: {
                MainActivity mainActivity = (MainActivity) this.target;
                new InputDialog(mainActivity, mainActivity.getBaseUrl(), new NativeCallbacks(mainActivity, 6)).show();
                return Unit.INSTANCE;
            }
            case 4: {
                MainActivity mainActivity = (MainActivity) this.target;
                // The options dialog gets a reload callback of kind 10 and a server callback of
                // kind 11. Kind 11 has no case of its own, so choosing it runs default and opens
                // the input dialog.
                new OptionsDialog(mainActivity, AppUtils.getVersionName(mainActivity), new NativeBridgeCallback(0, mainActivity, "reloadEntry", "reloadEntry()V", 10), new NativeCallbacks(mainActivity, 7), new NativeBridgeCallback(0, mainActivity, "openServerDialog", "openServerDialog()V", 11)).show();
                return Unit.INSTANCE;
            }
            case 5:
                ((MainActivity) this.target).finish();
                return Unit.INSTANCE;
            case 7: {
                MainActivity mainActivity = (MainActivity) this.target;
                mainActivity.reloadEntry();
                return Unit.INSTANCE;
            }
            case 9:
                ((MainActivity) this.target).finish();
                return Unit.INSTANCE;
            case 10: {
                MainActivity mainActivity = (MainActivity) this.target;
                mainActivity.reloadEntry();
                return Unit.INSTANCE;
            }
        }
    }

    public Object dispatch(Object obj) {
        // Every kind except 2 and 3 unboxes obj as a Boolean, so a null argument throws
        // NullPointerException.
        switch (this.kind) {
            case 0: {
                boolean playing = (Boolean) obj;
                MainActivity mainActivity = (MainActivity) this.target;
                mainActivity.setVideoPlaying(playing);
                return Unit.INSTANCE;
            }
            case 1:
            default: {
                boolean playing = (Boolean) obj;
                MainActivity mainActivity = (MainActivity) this.target;
                mainActivity.setVideoPlaying(playing);
                return Unit.INSTANCE;
            }
            case 2: {
                String p0 = (String) obj;
                // A null payload throws here, before the web view or the player is touched.
                Intrinsics.checkNotNullParameter(p0, "p0");
                MainActivity mainActivity = (MainActivity) this.target;
                WebView webView = mainActivity.webView;
                // webView is a late-initialized property, so reaching this before it is assigned
                // throws.
                if (webView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("webView");
                    throw null;
                }
                // Fully transparent; a later stop command restores the theme color.
                webView.setBackgroundColor(Color.TRANSPARENT);
                NativePlayer nativePlayer = mainActivity.getNativePlayer();
                JSONObject payload;
                // If the JSON does not parse, only an error event with message "bad payload" is
                // sent, and playback is left as it was.
                try {
                    payload = new JSONObject(p0);
                } catch (Exception e) {
                    Log.w("PlayarrNative", "bad start payload", e);
                    NativePlayer.sendEvent("error", new Pair<>("message", "bad payload"));
                    return Unit.INSTANCE;
                }
                // optString yields an empty string for a missing key, so a payload without url
                // takes the "no url" branch.
                String url = payload.optString("url");
                Intrinsics.checkNotNull(url);
                if (url.length() == 0) {
                    NativePlayer.sendEvent("error", new Pair<>("message", "no url"));
                } else {
                    double startSec = payload.optDouble("startSec", 0.0d);
                    ExoPlayerImpl exoPlayer = nativePlayer.exoPlayer;
                    // The player is built once and kept in nativePlayer, so later starts skip this
                    // block and reuse it.
                    if (exoPlayer == null) {
                        // The data source sends the native player's user agent and follows
                        // redirects between protocols.
                        SourceOptions config = new SourceOptions(0);
                        config.userAgent = nativePlayer.userAgent;
                        config.allowCrossProtocolRedirects = true;
                        DefaultMediaSourceFactory sourceFactory = new DefaultMediaSourceFactory(new DefaultDataSourceFactory(config), new DefaultExtractorsFactory());
                        PlayerBuilder builder = new PlayerBuilder(nativePlayer.activity);
                        // Each builder write is guarded by checkState, and built is set just
                        // before construction, so the builder cannot be changed after it is used.
                        Assertions.checkState(!builder.built);
                        builder.mediaSourceFactory = new FactorySupplier(1, sourceFactory);
                        LoadControlConfig loadControl = new LoadControlConfig(3);
                        Assertions.checkState(!builder.built);
                        builder.loadControl = loadControl;
                        builder.pauseAtEndOfMedia = true;
                        Assertions.checkState(!builder.built);
                        builder.built = true;
                        exoPlayer = new ExoPlayerImpl(builder);
                        // The listener and the view binding are set up only when the player is
                        // created, which keeps repeated starts from adding more listeners.
                        PlayerListener listener = new PlayerListener(nativePlayer, exoPlayer);
                        exoPlayer.listeners.add(listener);
                        nativePlayer.exoPlayer = exoPlayer;
                        nativePlayer.playerView.setPlayer(exoPlayer);
                    }
                    nativePlayer.started = false;
                    // pendingReset also controls the background restore in kind 3.
                    nativePlayer.pendingReset = true;
                    ClippingConfigurationBuilder clippingConfiguration = new ClippingConfigurationBuilder();
                    DrmConfigurationBuilder drmConfiguration = new DrmConfigurationBuilder();
                    List streamKeys = Collections.EMPTY_LIST;
                    ImmutableList subtitles = ImmutableList.of();
                    LiveConfigurationBuilder liveConfiguration = new LiveConfigurationBuilder();
                    RequestMetadata requestMetadata = RequestMetadata.EMPTY;
                    Uri parsed = Uri.parse(url);
                    // The item has an empty id and a forced HLS MIME type, with no stream keys or
                    // subtitles. The media spec is left null if Uri.parse returns null.
                    MediaItem item = new MediaItem("", new ClippingProperties(clippingConfiguration), parsed != null ? new MediaSpec(parsed, "application/x-mpegURL", null, streamKeys, subtitles, Util.TIME_UNSET) : null, new LiveConfiguration(liveConfiguration), MediaMetadataHolder.EMPTY, requestMetadata);
                    // The cast truncates toward zero. For example, startSec 12.5 gives 12500 ms,
                    // 0.0009 gives 0, and -3 gives -3000, which the next check clamps to 0.
                    long startMs = (long) (startSec * 1000.0);
                    if (startMs < 0) {
                        startMs = 0;
                    }
                    ImmutableList mediaItems = ImmutableList.of(item);
                    exoPlayer.ensureThread();
                    ArrayList sources = new ArrayList();
                    // Creates one MediaSource per item through the player's factory. Here the list
                    // holds a single item.
                    for (int i = 0; i < mediaItems.size(); i++) {
                        MediaItem mediaItem = (MediaItem) mediaItems.get(i);
                        sources.add(exoPlayer.mediaSourceFactory.create(mediaItem));
                    }
                    exoPlayer.ensureThread();
                    // The current playback info is masked and the position is read before
                    // pendingOperations is counted up and the playlist is changed.
                    exoPlayer.applyPlaybackInfo(exoPlayer.playbackInfo);
                    exoPlayer.getCurrentPosition();
                    exoPlayer.pendingOperations++;
                    ArrayList holders = exoPlayer.mediaSourceHolders;
                    // Every existing holder is removed, from the back, and each shuffle index
                    // below removedCount is dropped.
                    if (!holders.isEmpty()) {
                        int removedCount = holders.size();
                        for (int index = removedCount - 1; index >= 0; index--) {
                            holders.remove(index);
                        }
                        RandomShuffleOrder shuffleOrder = exoPlayer.shuffleOrder;
                        int[] indices = shuffleOrder.indices;
                        int[] newShuffledIndices = new int[(indices.length - removedCount)];
                        int skipped = 0;
                        // Entries below removedCount are skipped. Larger entries shift down by
                        // removedCount, and negative ones stay unchanged. For example, indices
                        // [3,0,4,1] with removedCount 2 give [1,2].
                        for (int index = 0; index < indices.length; index++) {
                            int value = indices[index];
                            if (value >= 0 && value < removedCount) {
                                skipped++;
                            } else {
                                newShuffledIndices[index - skipped] = value >= 0 ? value - removedCount : value;
                            }
                        }
                        // The new order is seeded with the next long from the old order's
                        // generator.
                        exoPlayer.shuffleOrder = new RandomShuffleOrder(newShuffledIndices, new Random(shuffleOrder.random.nextLong()));
                    }
                    ArrayList newHolders = new ArrayList();
                    // Each source is wrapped with the player's lazy-preparation flag. Its uid and
                    // source are inserted into holders at the same index.
                    for (int index = 0; index < sources.size(); index++) {
                        SourceHolder mediaSourceHolder = new SourceHolder((MediaSource) sources.get(index), exoPlayer.useLazyPreparation);
                        newHolders.add(mediaSourceHolder);
                        holders.add(index, new MediaSourceInfo(mediaSourceHolder.uid, mediaSourceHolder.source));
                    }
                    // The shuffle order is grown by the number of new holders before the timeline
                    // is built from holders and that order.
                    exoPlayer.shuffleOrder = exoPlayer.shuffleOrder.cloneAndInsert(newHolders.size());
                    PlaylistTimeline timeline = new PlaylistTimeline(holders, exoPlayer.shuffleOrder);
                    // A non-empty timeline with no windows cannot take a start position, so it
                    // throws.
                    if (!timeline.isEmpty() && timeline.windowCount <= 0) {
                        throw new StartPositionException();
                    }
                    // Resolves the start at window 0 and startMs against the new timeline.
                    PlaybackInfo playbackInfo = exoPlayer.resolvePlaybackInfo(exoPlayer.playbackInfo, timeline, exoPlayer.resolvePosition(timeline, 0, startMs));
                    int newPlaybackState = playbackInfo.playbackState;
                    // State 1 is kept as it is. Otherwise the state becomes 4 if the timeline is
                    // empty or has no windows, and 2 if not. A one-item playlist with windows
                    // therefore gets 2.
                    if (newPlaybackState != 1) {
                        newPlaybackState = timeline.isEmpty() || timeline.windowCount <= 0 ? 4 : 2;
                    }
                    playbackInfo = ExoPlayerImpl.maskPlaybackState(playbackInfo, newPlaybackState);
                    // The internal message needs microseconds, so 12500 ms is sent as 12,500,000.
                    long startUs = Util.msToUs(startMs);
                    RandomShuffleOrder order = exoPlayer.shuffleOrder;
                    exoPlayer.internalPlayer.handler.obtain(17, new SourceListMessage(newHolders, order, 0, startUs)).sendToTarget();
                    // The flag passed here is true only when the period uid changes and the old
                    // timeline was not empty.
                    exoPlayer.updatePlaybackInfo(playbackInfo, 0, !exoPlayer.playbackInfo.periodId.uid.equals(playbackInfo.periodId.uid) && !exoPlayer.playbackInfo.timeline.isEmpty(), 4, exoPlayer.getContentPosition(playbackInfo), -1, false);
                    // A missing, zero or negative rate leaves the current playback parameters as
                    // they are.
                    double rate = payload.optDouble("rate", 0.0d);
                    if (rate > 0.0d) {
                        exoPlayer.setPlaybackParameters(new PlaybackParameters((float) rate));
                    }
                    exoPlayer.notifyListeners();
                    exoPlayer.ensureThread();
                    exoPlayer.setPlayWhenReady(1, true);
                    // Removing the updater first leaves only one pending run, and its first run
                    // comes 500 ms after the start.
                    nativePlayer.handler.removeCallbacks(nativePlayer.positionUpdater);
                    nativePlayer.handler.postDelayed(nativePlayer.positionUpdater, 500L);
                }
                return Unit.INSTANCE;
            }
            case 3: {
                String p0 = (String) obj;
                Intrinsics.checkNotNullParameter(p0, "p0");
                MainActivity mainActivity = (MainActivity) this.target;
                NativePlayer nativePlayer = mainActivity.getNativePlayer();
                // Malformed commands are ignored; the stop check below still runs.
                parse: {
                    JSONObject payload;
                    try {
                        payload = new JSONObject(p0);
                    } catch (Exception exception) {
                        break parse;
                    }
                    // Commands are dropped while no player exists. A missing cmd gives an empty
                    // string, which falls through to default.
                    ExoPlayerImpl exoPlayer = nativePlayer.exoPlayer;
                    if (exoPlayer != null) {
                        String command = payload.optString("cmd");
                        if (command != null) {
                            switch (command) {
                                case "pause":
                                    exoPlayer.ensureThread();
                                    exoPlayer.setPlayWhenReady(1, false);
                                    break;
                                case "play":
                                    exoPlayer.ensureThread();
                                    exoPlayer.setPlayWhenReady(1, true);
                                    break;
                                case "stop":
                                    nativePlayer.release();
                                    break;
                                case "rate": {
                                    double rate = payload.optDouble("rate", 0.0d);
                                    if (rate > 0.0d) {
                                        exoPlayer.setPlaybackParameters(new PlaybackParameters((float) rate));
                                    }
                                    break;
                                }
                                case "seekTo": {
                                    // A missing sec defaults to -1 and is ignored. For example,
                                    // sec 90.5 seeks to 90500 ms in the current window.
                                    double sec = payload.optDouble("sec", -1.0d);
                                    if (sec >= 0.0d) {
                                        exoPlayer.seekTo(exoPlayer.getCurrentWindowIndex(), (long) (sec * 1000.0), false);
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                    }
                }
                // This is a plain substring test on the raw text, so it also matches unparsable
                // input or any field whose value is "stop". It restores the background only when
                // no start is pending a reset.
                if (StringsKt.contains(p0, "\"stop\"", false) && !mainActivity.getNativePlayer().pendingReset) {
                    WebView webView = mainActivity.webView;
                    if (webView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("webView");
                        throw null;
                    }
                    webView.setBackgroundColor(mainActivity.getColor(R.color.background));
                }
                return Unit.INSTANCE;
            }
        }
    }

    @Override
    public final boolean equals(Object obj) {
        // Instances are equal when name, signature, flags, arity, target and owner all match.
        if (obj != this) {
            if ((obj instanceof NativeBridgeCallback)) {
                NativeBridgeCallback other = (NativeBridgeCallback) obj;
                return this.name.equals(other.name) && this.signature.equals(other.signature) && this.flags == other.flags && this.arity == other.arity && Intrinsics.areEqual(this.target, other.target) && getOwner().equals(other.getOwner());
            } else if (obj instanceof NativeBridgeCallback) {
                NativeBridgeCallback resolved = this.resolved;
                if (resolved == null) {
                    resolved = this;
                    this.resolved = this;
                }
                return obj.equals(resolved);
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The hash covers only owner, name and signature, which are a subset of the fields equals
        // compares, so equal instances always hash the same.
        return (((getOwner().hashCode() * 31) + this.name.hashCode()) * 31) + this.signature.hashCode();
    }

    @Override
    public final String toString() {
        // resolved is only ever set to this, so the recursive branch is not taken. The output
        // depends only on whether name is "<init>".
        NativeBridgeCallback resolved = this.resolved;
        if (resolved == null) {
            resolved = this;
            this.resolved = this;
        }
        if (resolved != this) {
            return resolved.toString();
        }
        if ("<init>".equals(this.name)) {
            return "constructor (Kotlin reflection is not available)";
        }
        return "function " + this.name + " (Kotlin reflection is not available)";
    }
}
