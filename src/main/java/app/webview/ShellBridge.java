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
    public final NativeBridgeCallback onPlayerEvent;
    public final NativeBridgeCallback onPlayerStatus;
    public final NativeCallbacks nativePlayer;
    public final NativeBridgeCallback onVideoStart;
    public final NativeBridgeCallback onVideoCmd;
    public final Handler handler;

    public ShellBridge(String str, NativeBridgeCallback nativeBridgeCallback, NativeBridgeCallback nativeBridgeCallback2, NativeCallbacks nativeCallbacks, NativeBridgeCallback nativeBridgeCallback3, NativeBridgeCallback nativeBridgeCallback4) {
        this.version = str;
        this.onPlayerEvent = nativeBridgeCallback;
        this.onPlayerStatus = nativeBridgeCallback2;
        this.nativePlayer = nativeCallbacks;
        this.onVideoStart = nativeBridgeCallback3;
        this.onVideoCmd = nativeBridgeCallback4;
        this.handler = new Handler(Looper.getMainLooper());
    }

    @JavascriptInterface
    public final void exitApp() {
        // Posted rather than run directly because JavascriptInterface calls arrive off the main
        // thread.
        this.handler.post(new ExitTask(14, this));
    }

    // --- Native player ---------------------------------------------

    /**
     * Returns the native player description, or {@code {"available":false}} if it
     * cannot be obtained.
     */
    @JavascriptInterface
    public final String getNativePlayerInfo() {
        try {
            // A result that is not a String throws ClassCastException and also yields the
            // unavailable JSON. A null result is returned as null.
            Object objProvide = this.nativePlayer.invoke();
            return (String) objProvide;
        } catch (Exception unused) {
            return "{\"available\":false}";
        }
    }

    @JavascriptInterface
    public final String getShellVersion() {
        // Reads only a final field, so no hop to the main thread is needed.
        return this.version;
    }

    @JavascriptInterface
    public final void nativeVideoCmd(String cmdJson) {
        Intrinsics.checkNotNullParameter(cmdJson, "cmdJson");
        // 1 selects onVideoCmd. cmdJson is forwarded without parsing, so malformed JSON reaches
        // the handler.
        this.handler.post(new ForwardRunnable(this, cmdJson, 1));
    }

    @JavascriptInterface
    public final boolean nativeVideoStart(String payloadJson) {
        Intrinsics.checkNotNullParameter(payloadJson, "payloadJson");
        try {
            // Missing "url", unparsable JSON or an empty url returns false and posts nothing. The
            // page learns synchronously whether the start was accepted.
            String string = new JSONObject(payloadJson).getString("url");
            Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
            if (string.length() <= 0) {
                return false;
            }
        } catch (Exception unused) {
            return false;
        }
        this.handler.post(new ForwardRunnable(this, payloadJson, 0));
        return true;
    }

    @JavascriptInterface
    public final void setPlaying(boolean z) {
        // Called by the injected play/pause/ended hook, possibly several times per page; each call
        // is posted in order.
        this.handler.post(new PlayingTask(this, z, 2));
    }
}
