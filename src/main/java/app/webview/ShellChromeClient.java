/*
 * Connects WebView chrome events to MainActivity. Page console messages are logged only when debug
 * logging is on. A page's fullscreen view is attached to the activity's root layout above the
 * hidden WebView, and hiding is handed back to the activity. At most one custom view is held at a
 * time, tracked through the activity's customView and customViewCallback fields.
 */
package app.webview;

import com.mimelin.playarr.tv.MainActivity;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import kotlin.jvm.internal.Intrinsics;

/**
 * Owns the fullscreen video custom-view lifecycle and routes console output to logcat
 * when debug logging is enabled.
 */
public final class ShellChromeClient extends WebChromeClient {
    public final MainActivity activity;
    public final boolean debugLogging;

    public ShellChromeClient(MainActivity activity, boolean debugLogging) {
        this.activity = activity;
        this.debugLogging = debugLogging;
    }

    @Override
    public final boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // Disabled logging or a null message skips the log; true is returned either way.
        if (debugLogging && consoleMessage != null) {
            Log.d("PlayarrTV", "js: " + consoleMessage.message() + " (" + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + ")");
            return true;
        }
        return true;
    }

    @Override
    public final void onHideCustomView() {
        activity.hideCustomView();
    }

    @Override
    public final void onShowCustomView(View view, CustomViewCallback customViewCallback) {
        // Without both a view and its callback, nothing is attached or recorded.
        if (view == null || customViewCallback == null) {
            return;
        }
        MainActivity mainActivity = this.activity;
        // A custom view is already showing: dismiss the new one.
        if (mainActivity.customView != null) {
            customViewCallback.onCustomViewHidden();
            return;
        }
        // Stored on the activity so the check above rejects any second view while this one is
        // showing.
        mainActivity.customView = view;
        mainActivity.customViewCallback = customViewCallback;
        ViewGroup viewGroup = mainActivity.rootLayout;
        if (viewGroup != null) {
            viewGroup.addView(view, MainActivity.matchParentLayoutParams());
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("root");
            throw null;
        }
        View webView = mainActivity.webView;
        if (webView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("webView");
            throw null;
        }
        // INVISIBLE: the page is hidden but keeps its layout under the fullscreen view.
        webView.setVisibility(View.INVISIBLE);
        // Focus moves to the fullscreen view so key events reach it rather than the now invisible
        // WebView.
        view.requestFocus();
    }
}
