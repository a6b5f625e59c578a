/*
 * Drives MainActivity under Robolectric by calling its WebViewClient and WebChromeClient callbacks
 * directly, then checks which URL the WebView last loaded, which script it evaluated, which views
 * are visible and what was logged under the PlayarrTV tag. Every test starts a fresh activity, and
 * launch idles the main looper for one second so that posted work has run before any assertion.
 * The activity shares static state with UpdateChecker (check task, activity reference, dialog,
 * update state, video-playing and resumed flags) and with PlayerHolder's event sink, cookies and
 * the application's debuggable flag. resetStatics restores each of these after every test so that
 * no test sees another's leftovers.
 */
package com.mimelin.playarr.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import app.player.PlayerHolder;
import app.update.InputDialog;
import app.update.UpdateChecker;
import jobs.RetryTask;

/** The page the shell shows, its clients' callbacks and the activity lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class ShellPageTest {
    /**
     * The TV home URL the activity opens when no base_url is saved; tests compare loaded URLs with
     * it and use it as the main-frame request.
     */
    private static final String ENTRY = "https://movies.example/tv?platform=tizen";

    @After
    public void resetStatics() {
        // The pending check is removed from the shared main handler before the field is nulled;
        // otherwise it could still run during the next test.
        if (UpdateChecker.checkTask != null) UpdateChecker.mainHandler.removeCallbacks(UpdateChecker.checkTask);
        UpdateChecker.checkTask = null;
        UpdateChecker.activityRef = null;
        UpdateChecker.updateDialog = null;
        UpdateChecker.updateState = null;
        UpdateChecker.videoPlaying = false;
        UpdateChecker.resumed = false;
        PlayerHolder.eventSink = null;
        CookieManager.getInstance().removeAllCookies(null);
        // Clears only the debuggable bit that consoleLoggedOnlyWhenDebuggable sets and leaves
        // every other flag as it was.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
    }

    private static void idle() {
        // Advances the main looper clock by one second, which runs anything posted with a delay of
        // up to a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static MainActivity launch(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static WebViewClient client(MainActivity activity) {
        // Reads activity.webView on each call, so after a renderer rebuild it returns the client
        // of the new WebView.
        return shadowOf(activity.webView).getWebViewClient();
    }

    private static String loaded(MainActivity activity) {
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    /**
     * Compares the whole message for equality, so any change to the activity's log wording breaks
     * the assertions that use this.
     */
    private static boolean logged(String message) {
        return ShadowLog.getLogsForTag("PlayarrTV").stream().anyMatch(item -> item.msg.equals(message));
    }

    private static WebResourceRequest request(String url) {
        // A bare GET request with no headers, gesture or redirect that always reports itself as
        // main-frame, which the error-overlay test relies on.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private static WebResourceError error(String description) {
        // The error code is fixed, so in the error test only the description separates the ignored
        // ERR_ABORTED from the ERR_NAME_NOT_RESOLVED that shows the overlay.
        return new WebResourceError() {
            @Override public int getErrorCode() { return -2; }
            @Override public CharSequence getDescription() { return description; }
        };
    }

    /** A deep link opens only on the configured host (any case) once the site set TV mode. */
    @Test
    public void deepLinkNeedsConfiguredHostAndTvModeCookie() {
        // commit() writes synchronously, so the saved server is in place before the activity is
        // built.
        RuntimeEnvironment.getApplication().getSharedPreferences("playarr_tv_shell", 0).edit()
                .putString("base_url", "http://tv.local:8080").commit();
        // The link's host differs from the saved one only in case and has no port, so it counts as
        // the configured host.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://TV.Local/movie/42"));

        // With no tv-mode cookie, the link is dropped and the activity opens the saved base with
        // /tv?platform=tizen appended.
        assertEquals("http://tv.local:8080/tv?platform=tizen", loaded(launch(link)));

        CookieManager.getInstance().setCookie("http://tv.local:8080", "playarr-tv-mode=on");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, link).setup();
        MainActivity activity = controller.get();
        // Once the cookie is set on the base URL, the link is loaded exactly as given, upper-case
        // host included.
        assertEquals("https://TV.Local/movie/42", loaded(activity));

        // A running activity applies the same host rule to new intents: a foreign host leaves the
        // previous URL loaded and is logged.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://tv.local/show/7")));
        assertEquals("http://tv.local/show/7", loaded(activity));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://movies.example/movie/1")));
        assertEquals("http://tv.local/show/7", loaded(activity));
        assertTrue(logged("ignoring deep link for a foreign host: movies.example"));
    }

    /** Start clears keep-screen-on; first paint runs the viewport script and hides the spinner; finish hooks video. */
    @Test
    public void pageLoadInjectsViewportScriptAndPlayHook() throws Exception {
        MainActivity activity = launch(null);
        WebView web = activity.webView;
        String script;
        try (InputStream in = activity.getAssets().open("viewport-fix.js")) {
            script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Set beforehand so that the test can see onPageStarted clear it.
        activity.setVideoPlaying(true);

        client(activity).onPageStarted(web, ENTRY, null);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertFalse(UpdateChecker.videoPlaying);
        assertEquals(View.VISIBLE, activity.loadingView.getVisibility());

        client(activity).onPageCommitVisible(web, ENTRY);
        // The asset script is evaluated verbatim after the first paint; the log line shows that
        // this environment takes the page-load fallback instead of a document-start script.
        assertEquals(script, shadowOf(web).getLastEvaluatedJavascript());
        assertEquals(View.GONE, activity.loadingView.getVisibility());
        assertTrue(logged("viewport fix: page-load fallback (DOCUMENT_START_SCRIPT unsupported)"));

        client(activity).onPageFinished(web, ENTRY);
        String hook = shadowOf(web).getLastEvaluatedJavascript();
        // Only two fragments of the hook are checked: the call to PlayarrShell.setPlaying and a
        // pause listener.
        assertTrue(hook, hook.contains("PlayarrShell.setPlaying(p)") && hook.contains("addEventListener('pause'"));
    }

    /** Only http(s) navigation to the base host stays in the WebView. */
    @Test
    public void navigationStaysOnBaseHost() {
        MainActivity activity = launch(null);
        WebViewClient client = client(activity);

        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("https://movies.example/movie/3")));
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("HTTP://Movies.Example:8080/tv")));
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://evil.example/")));
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("intent://movies.example/#Intent;end")));
        assertTrue(logged("ignoring foreign-host navigation: https://evil.example/"));
    }

    /** A main-frame failure or 5xx shows the error overlay; its buttons retry, change server and exit. */
    @Test
    public void mainFrameErrorShowsOverlayWithWorkingButtons() {
        MainActivity activity = launch(null);
        WebViewClient client = client(activity);
        WebResourceRequest main = request(ENTRY);
        // The test relies on the order of the buttons in this parent: retry first, then change
        // server at 1 and exit at 2.
        View retry = activity.errorOverlay.primaryButton;
        ViewGroup buttons = (ViewGroup) retry.getParent();

        // An aborted load and a 404 both leave the overlay hidden.
        client.onReceivedError(activity.webView, main, error("net::ERR_ABORTED"));
        client.onReceivedHttpError(activity.webView, main, new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
        assertEquals(View.GONE, activity.errorOverlay.getVisibility());

        client.onReceivedError(activity.webView, main, error("net::ERR_NAME_NOT_RESOLVED"));
        // Idles before checking so that any work the error path posts has run.
        idle();
        assertEquals(View.VISIBLE, activity.errorOverlay.getVisibility());
        assertEquals(View.INVISIBLE, activity.webView.getVisibility());
        assertEquals(View.GONE, activity.loadingView.getVisibility());
        assertTrue(retry.isFocused());

        // Loads a different URL first, so that finding ENTRY afterwards proves retry really
        // reloaded it.
        activity.webView.loadUrl("about:blank");
        retry.performClick();
        assertEquals(ENTRY, loaded(activity));
        assertEquals(View.GONE, activity.errorOverlay.getVisibility());
        assertEquals(View.VISIBLE, activity.webView.getVisibility());

        client.onReceivedHttpError(activity.webView, main, new WebResourceResponse("text/html", "utf-8", 503, "Unavailable", null, null));
        assertEquals(View.VISIBLE, activity.errorOverlay.getVisibility());
        buttons.getChildAt(1).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof InputDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        buttons.getChildAt(2).performClick();
        assertTrue(activity.isFinishing());
    }

    /** A dead renderer is replaced by a new WebView on the TV home, still above the player. */
    @Test
    public void rendererGoneRebuildsWebView() {
        MainActivity activity = launch(null);
        WebView old = activity.webView;
        // Reports a crash. Returning true from onRenderProcessGone tells the WebView that the app
        // handled the loss.
        RenderProcessGoneDetail detail = new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        };

        assertTrue(client(activity).onRenderProcessGone(old, detail));
        assertNotSame(old, activity.webView);
        assertTrue(shadowOf(old).wasDestroyCalled());
        assertNull(old.getParent());
        assertEquals(ENTRY, loaded(activity));
        // The new WebView is inserted at index 1, above the native player view at 0, as the old
        // one was.
        assertSame(activity.getNativePlayer().playerView, activity.rootLayout.getChildAt(0));
        assertSame(activity.webView, activity.rootLayout.getChildAt(1));
    }

    /** HTML5 fullscreen covers the page; Back key-up closes it and tells the page. */
    @Test
    public void fullscreenClosesOnBack() {
        MainActivity activity = launch(null);
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        View video = new View(activity);
        AtomicBoolean hidden = new AtomicBoolean();

        // The custom view is added to rootLayout, and the page becomes INVISIBLE rather than GONE.
        chrome.onShowCustomView(video, () -> hidden.set(true));
        assertSame(activity.rootLayout, video.getParent());
        assertEquals(View.INVISIBLE, activity.webView.getVisibility());

        // Key-down is consumed but leaves fullscreen open; only the key-up removes the view, runs
        // the callback and clears customView.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertSame(activity.rootLayout, video.getParent());
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertNull(video.getParent());
        assertTrue(hidden.get());
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
        assertNull(activity.customView);
    }

    /** Page console lines reach logcat only on a debuggable build. */
    @Test
    public void consoleLoggedOnlyWhenDebuggable() {
        // The expected log text is built as "js: message (source:line)".
        ConsoleMessage line = new ConsoleMessage("hello", "https://movies.example/app.js", 7, ConsoleMessage.MessageLevel.LOG);
        MainActivity release = launch(null);
        assertTrue(shadowOf(release.webView).getWebChromeClient().onConsoleMessage(line));
        assertFalse(logged("js: hello (https://movies.example/app.js:7)"));

        // The flag is read when the activity is set up, so a second activity is launched after
        // setting it; onConsoleMessage returns true either way.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        MainActivity debug = launch(null);
        assertTrue(shadowOf(debug.webView).getWebChromeClient().onConsoleMessage(line));
        assertTrue(logged("js: hello (https://movies.example/app.js:7)"));
    }

    /** Pause/resume publish the resumed state; destroy releases the player and unregisters the activity. */
    @Test
    public void lifecycleTracksResumeAndTearsDown() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        WebView web = activity.webView;
        // Captured now so that after destroy the test can check that this exact task is no longer
        // posted.
        RetryTask check = UpdateChecker.checkTask;
        AtomicBoolean download = new AtomicBoolean();
        UpdateChecker.updateState = download;
        assertTrue(UpdateChecker.resumed);

        controller.pause();
        assertFalse(UpdateChecker.resumed);
        controller.resume();
        assertTrue(UpdateChecker.resumed);

        // Set by hand so that destroy can be seen clearing it while releasing the player.
        activity.getNativePlayer().pendingReset = true;
        controller.pause().stop().destroy();
        assertFalse(activity.getNativePlayer().pendingReset);
        assertNull(PlayerHolder.eventSink);
        assertNull(UpdateChecker.activityRef);
        assertNull(UpdateChecker.checkTask);
        assertFalse(UpdateChecker.mainHandler.hasCallbacks(check));
        assertTrue(download.get());
        assertTrue(shadowOf(web).wasDestroyCalled());
        // The WebView is both destroyed and detached from the layout.
        assertNull(web.getParent());
    }
}
