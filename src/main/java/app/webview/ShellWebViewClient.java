/*
 * Drives the WebView page lifecycle for MainActivity. Each page start clears the playing flag and
 * may release the native player. First paint and page finish both run the optional init script.
 * Finish also logs the viewport through ViewportCallback and installs a one-time media-event hook
 * that calls PlayarrShell.setPlaying. Main-frame network errors other than aborts, and main-frame
 * 5xx responses, go to the activity's error screen. A lost renderer is replaced by a fresh
 * WebView. Navigation to a scheme other than http or https, or to a host other than the base
 * URL's, is blocked.
 */
package app.webview;

import com.mimelin.playarr.tv.MainActivity;
import com.mimelin.playarr.tv.R;

import kotlin.jvm.internal.Intrinsics;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

/**
 * Restricts navigation to Playarr's configured host, surfaces main-frame load
 * failures via the activity's error screen (subresource failures are ignored),
 * recovers a crashed renderer instead of letting the process die, and injects a
 * playback-state hook after each page load.
 */
public final class ShellWebViewClient extends WebViewClient {

    public final MainActivity activity;
    /**
     * Optional; when null, both onPageCommitVisible and onPageFinished skip injection.
     */
    public final String initScript;

    public ShellWebViewClient(MainActivity mainActivity, String script) {
        this.activity = mainActivity;
        this.initScript = script;
    }

    /**
     * Injects the init script and hides the loading view once the page first paints.
     */
    @Override
    public final void onPageCommitVisible(WebView webView, String url) {
        Intrinsics.checkNotNullParameter(webView, "view");
        String script = this.initScript;
        if (script != null) {
            // No result callback is passed, so the script's return value is discarded.
            webView.evaluateJavascript(script, null);
        }
        // loadingView must already be set on the activity, otherwise the lateinit access error is
        // thrown.
        View view = activity.loadingView;
        if (view != null) {
            // GONE, so the loading view stops taking layout space.
            view.setVisibility(View.GONE);
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("loadingView");
            throw null;
        }
    }

    /**
     * Re-injects the init script, logs the viewport, and installs the hook that reports
     * video play/pause/ended to PlayarrShell.
     */
    @Override
    public final void onPageFinished(WebView webView, String url) {
        Intrinsics.checkNotNullParameter(webView, "view");
        String bootstrap = initScript;
        if (bootstrap != null) {
            // Runs here as well as at first paint, so the script must tolerate running twice on
            // one page.
            webView.evaluateJavascript(bootstrap, null);
        }
        // The page returns a string such as 1920x1080 @ 1, where the ratio defaults to 1 when
        // absent. ViewportCallback strips the JSON quotes from it and logs it.
        webView.evaluateJavascript(
                "(function(){return window.innerWidth+'x'+window.innerHeight+' @ '+(window.devicePixelRatio||1);})()",
                new ViewportCallback());
        MainActivity mainActivity = activity;
        WebView wv = mainActivity.webView;
        if (wv == null) {
            Intrinsics.throwUninitializedPropertyAccessException("webView");
            throw null;
        }
        // The window flag stops repeated page-finished calls on the same document from adding the
        // listeners twice. The listeners use capture because media play, pause and ended events do
        // not bubble. Errors from calling PlayarrShell are swallowed.
        wv.evaluateJavascript("""
                (function(){
                  if(window.__playarrShellHooked)return;
                  window.__playarrShellHooked=true;
                  function isVideo(t){return !!(t&&t.tagName==='VIDEO');}
                  function report(p){try{PlayarrShell.setPlaying(p);}catch(err){}}
                  document.addEventListener('play',function(e){if(isVideo(e.target))report(true);},true);
                  document.addEventListener('pause',function(e){if(isVideo(e.target))report(false);},true);
                  document.addEventListener('ended',function(e){if(isVideo(e.target))report(false);},true);
                })();""", null);
    }

    @Override
    public final void onPageStarted(WebView webView, String url, Bitmap favicon) {
        Intrinsics.checkNotNullParameter(webView, "view");
        MainActivity mainActivity = activity;
        // Cleared on every navigation so a playing state from the old page does not carry into the
        // new one.
        mainActivity.setVideoPlaying(false);
        // An active native player is released, and the splash colour is restored behind the loading
        // page.
        if (mainActivity.getNativePlayer().pendingReset) {
            mainActivity.getNativePlayer().release();
            WebView wv = mainActivity.webView;
            if (wv != null) {
                wv.setBackgroundColor(mainActivity.getColor(R.color.splash_background));
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("webView");
                throw null;
            }
        }
    }

    @Override
    public final void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        Intrinsics.checkNotNullParameter(webView, "view");
        Intrinsics.checkNotNullParameter(webResourceRequest, "request");
        Intrinsics.checkNotNullParameter(webResourceError, "error");
        if (!webResourceRequest.isForMainFrame()) {
            return; // only main-frame failures are surfaced
        }
        // A null description becomes empty, so the abort check and the message below still work.
        CharSequence description = webResourceError.getDescription();
        String descriptionText = description != null ? description.toString() : "";
        if (descriptionText.equals("net::ERR_ABORTED")) {
            Log.i("PlayarrTV", "main frame load aborted (ignored)");
            return; // interrupted navigation
        }
        Log.w("PlayarrTV", "main frame error " + webResourceError.getErrorCode() + " " + descriptionText + " for " + webResourceRequest.getUrl());
        // The shown text is net, then the error code, then the description.
        activity.showError("net " + webResourceError.getErrorCode() + " " + descriptionText);
    }

    // Only main-frame 5xx responses are surfaced; 4xx responses are left to the page.

    @Override
    public final void onReceivedHttpError(WebView webView, WebResourceRequest request, WebResourceResponse errorResponse) {
        Intrinsics.checkNotNullParameter(webView, "view");
        Intrinsics.checkNotNullParameter(request, "request");
        Intrinsics.checkNotNullParameter(errorResponse, "errorResponse");
        // Example: a main-frame 503 passes and shows http 503, while a 404 or a subresource 500
        // returns here.
        if (!request.isForMainFrame() || errorResponse.getStatusCode() < 500) {
            return;
        }
        Log.w("PlayarrTV", "main frame HTTP " + errorResponse.getStatusCode() + " for " + request.getUrl());
        activity.showError("http " + errorResponse.getStatusCode());
    }

    @Override
    public final boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail detail) {
        Intrinsics.checkNotNullParameter(webView, "view");
        Intrinsics.checkNotNullParameter(detail, "detail");
        Log.w("PlayarrTV", "renderer gone (crash=" + detail.didCrash() + ") — recovering");
        MainActivity mainActivity = activity;
        mainActivity.hideCustomView(); // dismiss any fullscreen custom view before replacing the WebView
        mainActivity.setVideoPlaying(false);
        // The playing flag and the native player are reset before the WebView is torn down.
        mainActivity.getNativePlayer().release();
        WebView wv = mainActivity.webView;
        if (wv == null) {
            Intrinsics.throwUninitializedPropertyAccessException("webView");
            throw null;
        }
        wv.setBackgroundColor(mainActivity.getColor(R.color.splash_background));
        WebView wv2 = mainActivity.webView;
        if (wv2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("webView");
            throw null;
        }
        ViewGroup rootLayout = mainActivity.rootLayout;
        if (rootLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("root");
            throw null;
        }
        // The dead view is detached and destroyed before setupWebView builds its replacement, and
        // reloadEntry is then called on the activity.
        rootLayout.removeView(wv2);
        wv2.destroy();
        mainActivity.setupWebView();
        mainActivity.reloadEntry();
        return true; // handled; without this returning true, Android's default behaviour is process kill
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
        Intrinsics.checkNotNullParameter(webView, "view");
        Intrinsics.checkNotNullParameter(request, "request");
        Uri url = request.getUrl();
        String scheme = url.getScheme();
        String lowerScheme;
        if (scheme != null) {
            lowerScheme = scheme.toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(lowerScheme, "toLowerCase(...)");
        } else {
            lowerScheme = null;
        }
        // A null scheme fails both comparisons and is blocked, just as intent:, mailto: and
        // similar schemes are.
        if (!Intrinsics.areEqual(lowerScheme, "http") && !Intrinsics.areEqual(lowerScheme, "https")) {
            Log.i("PlayarrTV", "ignoring non-http navigation: " + url);
            return true;
        }
        // Returning false lets the WebView load the URL itself, while true cancels it. The host
        // comparison ignores case, so Example.com matches example.com. If the base URL has no
        // host, every navigation is blocked.
        String host = Uri.parse(activity.getBaseUrl()).getHost();
        if (host != null) {
            String urlHost = url.getHost();
            if (urlHost != null && urlHost.equalsIgnoreCase(host)) {
                return false;
            }
        }
        Log.i("PlayarrTV", "ignoring foreign-host navigation: " + url);
        return true;
    }
}
