/*
 * Exposes native shell actions to page JavaScript: exiting, reporting playback state, reading the
 * shell version and native-player info, and starting or controlling native video. Calls that act
 * on the app post a task to the main-thread handler instead of acting directly. nativeVideoStart
 * checks its payload synchronously so the page gets an immediate true or false, and it posts only
 * when that check passes.
 */
package app.webview;

import actions.ExitTask;
import playback.PlayingTask;

import app.bridge.NativeBridgeCallback;
import app.bridge.NativeCallbacks;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

/**
 * JavascriptInterface exposed to the Playarr page as PlayarrShell.
 *
 * Methods are invoked by WebView on a background thread, so every action
 * hops to the main thread before touching a View or Activity.
 */
public final class ShellBridge {
    public final String version;
    public final NativeBridgeCallback onPlaying;
    public final NativeBridgeCallback onExit;
    public final NativeCallbacks nativePlayerInfo;
    public final NativeBridgeCallback onVideoStart;
    public final NativeBridgeCallback onVideoCmd;
    /**
     * Bound to the main looper in the constructor, so every posted task runs on the UI thread
     * whatever thread the call arrived on.
     */
    public final Handler handler;

    public ShellBridge(String version, NativeBridgeCallback onPlaying, NativeBridgeCallback onExit, NativeCallbacks nativePlayerInfo, NativeBridgeCallback onVideoStart, NativeBridgeCallback onVideoCmd) {
        this.version = version;
        this.onPlaying = onPlaying;
        this.onExit = onExit;
        this.nativePlayerInfo = nativePlayerInfo;
        this.onVideoStart = onVideoStart;
        this.onVideoCmd = onVideoCmd;
        this.handler = new Handler(Looper.getMainLooper());
    }

    @JavascriptInterface
    public final void exitApp() {
        this.handler.post(new ExitTask(14, this));
    }

    // --- Native player ---------------------------------------------

    /**
     * Returns the native player description, or {@code {"available":false}} if it
     * cannot be obtained.
     */
    @JavascriptInterface
    public final String getNativePlayerInfo() {
        // Any exception from the supplier yields the unavailable JSON instead of reaching the
        // page. That includes the ClassCastException raised when the supplier returns a
        // non-String.
        try {
            Object info = this.nativePlayerInfo.invoke();
            return (String) info;
        } catch (Exception unused) {
            return "{\"available\":false}";
        }
    }

    @JavascriptInterface
    public final String getShellVersion() {
        return this.version;
    }

    @JavascriptInterface
    public final void nativeVideoCmd(String cmdJson) {
        Intrinsics.checkNotNullParameter(cmdJson, "cmdJson");
        // Command JSON is forwarded unparsed; kind 1 routes it to onVideoCmd.
        this.handler.post(new ForwardRunnable(this, cmdJson, 1));
    }

    @JavascriptInterface
    public final boolean nativeVideoStart(String payloadJson) {
        Intrinsics.checkNotNullParameter(payloadJson, "payloadJson");
        try {
            // getString throws if the payload is not JSON or has no url. Both that case and an
            // empty url return false without posting, e.g. {"url":""} gives false.
            String url = new JSONObject(payloadJson).getString("url");
            Intrinsics.checkNotNullExpressionValue(url, "getString(...)");
            if (url.length() <= 0) {
                return false;
            }
        } catch (Exception unused) {
            return false;
        }
        this.handler.post(new ForwardRunnable(this, payloadJson, 0));
        return true;
    }

    @JavascriptInterface
    public final void setPlaying(boolean playing) {
        this.handler.post(new PlayingTask(this, playing, 2));
    }
}
