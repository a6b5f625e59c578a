/*
 * Hosts a web TV shell around a WebView and a native video player, and routes remote-control keys
 * between them. onCreate stacks the views in one FrameLayout: the native player surface at the
 * bottom, then the WebView, a loading spinner and an error overlay on top. It then loads either an
 * accepted deep link or the entry page built from the stored base URL. setupWebView configures the
 * page and exposes a JavaScript bridge whose callbacks run this activity's methods. The lifecycle
 * methods share static state in UpdateChecker (activity reference, scheduled check, dialog,
 * pending APK or update, resumed flag) and PlayerHolder.eventSink with other classes, and they set
 * and clear that state in step with this activity.
 */
package com.mimelin.playarr.tv;

import actions.DelayedRunnable;
import tasks.PostedTask;
import exoplayer.ExoPlayerImpl;

import jobs.RetryTask;

import androidx.webkit.internal.WebViewFactory;
import androidx.webkit.internal.WebViewFeatureList;

import app.bridge.NativeBridgeCallback;
import app.bridge.NativeCallbacks;

import app.player.NativePlayer;
import app.player.PlayerHolder;

import app.update.OnboardingView;
import app.update.UpdateDialog;

import app.update.UpdateChecker;
import app.update.UpdateInfo;

import app.webview.EscapeKeyCallback;
import app.webview.BackNavigator;
import app.webview.ShellBridge;
import app.webview.ShellChromeClient;
import app.webview.ShellWebViewClient;

import kotlin.Pair;
import kotlin.Lazy;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.jvm.internal.Ref.BooleanRef;

import kotlin.text.StringsKt;
import kotlin.text.Charsets;

import helpers.ShellUtils;

import org.chromium.support_lib_boundary.ScriptHandlerBoundaryInterface;

import helpers.AppUtils;

public final class MainActivity extends Activity {
    /**
     * Root of every view this activity shows; it must be assigned before setupWebView runs,
     * because setupWebView adds the WebView to it.
     */
    public FrameLayout rootLayout;
    public WebView webView;
    public FrameLayout loadingView;
    /**
     * Overlay shown by showError and hidden again by showPage; its three buttons call reloadEntry,
     * openServerDialog and finish.
     */
    public OnboardingView errorOverlay;
    /**
     * Created at the end of setupWebView; while it is null, dispatchKeyEvent leaves every key to
     * the default dispatch.
     */
    public BackNavigator keyController;
    /**
     * Non-null while a fullscreen custom view covers the screen; hideCustomView clears it together
     * with customViewCallback.
     */
    public View customView;
    public WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Each Lazy builds its value from a NativeCallbacks loader the first time getValue is called,
     * not in the constructor; getBaseUrl reads this one as SharedPreferences and getNativePlayer
     * reads nativePlayerHolder as a NativePlayer.
     */
    public final Lazy preferencesHolder;
    public final Lazy playerInfoHolder;
    public final Lazy nativePlayerHolder;

    public MainActivity() {
        NativeCallbacks preferencesLoader = new NativeCallbacks(this, 0);
        preferencesHolder = kotlin.LazyKt.lazy(preferencesLoader);
        NativeCallbacks playerInfoLoader = new NativeCallbacks(this, 1);
        playerInfoHolder = kotlin.LazyKt.lazy(playerInfoLoader);
        NativeCallbacks nativePlayerLoader = new NativeCallbacks(this, 2);
        nativePlayerHolder = kotlin.LazyKt.lazy(nativePlayerLoader);
    }

    /**
     * Returns a new params object on each call, so every view added to rootLayout gets its own
     * instance.
     */
    public static FrameLayout.LayoutParams matchParentLayoutParams() {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * A missing or blank "base_url" preference falls back to the built-in default, so a stored
     * value of only spaces behaves like no value.
     */
    public final String getBaseUrl() {
        SharedPreferences preferences = (SharedPreferences) preferencesHolder.getValue();
        String baseUrl = null;
        String string = preferences.getString("base_url", null);
        if (string != null) {
            if (!StringsKt.isBlank(string)) {
                baseUrl = string;
            }
            if (baseUrl != null) {
                return baseUrl;
            }
        }
        return "https://movies.example";
    }

    /**
     * Must run after rootLayout is set and before the native player view is added, because
     * onCreate relies on the WebView already being at index 0 when the player is inserted below
     * it.
     */
    public final void setupWebView() {
        try {
            boolean debuggable;
            // Remote WebView debugging is only turned on for debuggable builds, and the same flag
            // goes to the chrome client.
            if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                debuggable = true;
            } else {
                debuggable = false;
            }
            // This flag changes a process-wide WebView setting, not just this view.
            if (debuggable) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
            WebView view = new WebView(this);
            WebSettings settings = view.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setMediaPlaybackRequiresUserGesture(false);
            settings.setAllowFileAccess(false);
            settings.setSupportMultipleWindows(false);
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);
            settings.setTextZoom(100);
            String defaultUserAgent = WebSettings.getDefaultUserAgent(this);
            String versionName = AppUtils.getVersionName(this);
            // reuse the real Chrome version of the installed WebView in the TV user agent
            Pattern chromePattern = Pattern.compile("Chrome/[0-9.]+");
            Matcher matcher = chromePattern.matcher(defaultUserAgent);
            String chromeToken;
            if (matcher.find(0)) {
                chromeToken = matcher.group();
            } else {
                chromeToken = "Chrome/110.0.0.0";
            }
            settings.setUserAgentString("Mozilla/5.0 (SMART-TV; Linux; Tizen 9.0) AppleWebKit/537.36 (KHTML, like Gecko) "
                    + chromeToken + " Safari/537.36 PlayarrTV/" + versionName);
            // The asset is read at most once per process: later calls reuse the copy cached in the
            // static ShellUtils field.
            String script = ShellUtils.viewportFixScript;
            if (script == null) {
                // try-with-resources closes the asset stream even if a read fails, and the
                // Throwable catch below passes that failure on.
                try (InputStream stream = getAssets().open("viewport-fix.js")) {
                    // The buffer starts at 8192 bytes or at the available() estimate, whichever is
                    // larger, and still grows if the estimate was low.
                    int capacity = Math.max(8192, stream.available());
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream(capacity);
                    byte[] buffer = new byte[8192];
                    // read returns -1 at end of stream, which ends the loop; each chunk of up to
                    // 8192 bytes is copied as it arrives.
                    for (int read = stream.read(buffer); read >= 0; read = stream.read(buffer)) {
                        bytes.write(buffer, 0, read);
                    }
                    byte[] byteArray = bytes.toByteArray();
                    Charset charset = Charsets.UTF_8;
                    script = new String(byteArray, charset);
                }
                ShellUtils.viewportFixScript = script;
            }
            boolean installedAtDocumentStart;
            // When the feature is supported, the script is registered for every origin through the
            // "*" rule, so it runs before any page script; otherwise the flag stays false and the
            // client injects it later.
            if (!androidx.webkit.WebViewFeature.isFeatureSupported("DOCUMENT_START_SCRIPT")) {
                installedAtDocumentStart = false;
            } else {
                Set originRules = Collections.singleton("*");
                // Reaching this throw means the feature check passed but the installed WebView
                // still lacks the capability; the exception leaves through the catch below.
                if (!WebViewFeatureList.documentStartScript.isSupportedByWebView()) {
                    throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
                }
                org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil.castToSuppLibClass(ScriptHandlerBoundaryInterface.class,
                        WebViewFactory.provider.createWebView(view).addDocumentStartJavaScript(script, (String[]) originRules.toArray(new String[0])));
                installedAtDocumentStart = true;
            }
            Log.i("PlayarrTV",
                    "viewport fix: "
                    .concat(installedAtDocumentStart ? "document-start script" : "page-load fallback (DOCUMENT_START_SCRIPT unsupported)"));
            // Cookies must be accepted because getDeepLinkUrl reads the TV-mode cookie from this
            // store.
            CookieManager.getInstance().setAcceptCookie(true);
            view.setBackgroundColor(getColor(R.color.background));
            view.setVerticalScrollBarEnabled(false);
            view.setHorizontalScrollBarEnabled(false);
            view.setOverScrollMode(View.OVER_SCROLL_NEVER);
            // without document-start support the client injects the script on page load
            String pageLoadScript = installedAtDocumentStart ? null : script;
            // pageLoadScript is null when the script was already registered at document start,
            // which keeps the client from injecting it a second time.
            view.setWebViewClient(new ShellWebViewClient(this, pageLoadScript));
            view.setWebChromeClient(new ShellChromeClient(this, debuggable));
            webView = view;
            String appVersion = AppUtils.getVersionName(this);
            // Each NativeBridgeCallback is bound to the activity method named in its arguments, so
            // a page call through the bridge runs that method here.
            NativeBridgeCallback setVideoPlaying = new NativeBridgeCallback(1, this, "setVideoPlaying", "setVideoPlaying(Z)V", 0);
            NativeBridgeCallback jsClose = new NativeBridgeCallback(0, this, "finish", "finish()V", 1);
            NativeCallbacks playerInfo = new NativeCallbacks(this, 3);
            NativeBridgeCallback startNativeVideo = new NativeBridgeCallback(1, this, "startNativeVideo", "startNativeVideo(Ljava/lang/String;)V", 2);
            NativeBridgeCallback nativeVideoCommand = new NativeBridgeCallback(1, this, "nativeVideoCommand", "nativeVideoCommand(Ljava/lang/String;)V", 3);
            // The page reaches these callbacks through the global "PlayarrShell" object, which
            // also carries the app version.
            view.addJavascriptInterface(new ShellBridge(appVersion, setVideoPlaying, jsClose, playerInfo, startNativeVideo, nativeVideoCommand), "PlayarrShell");
            // Player events go to this sink until onDestroy sets it back to null.
            PlayerHolder.eventSink = new NativeCallbacks(this, 4);
            // Inserting at index 0 draws the WebView beneath the loading and error views added
            // later in onCreate.
            rootLayout.addView(webView, 0, matchParentLayoutParams());
            // keep the native player surface below the WebView
            ViewParent parent = getNativePlayer().playerView.getParent();
            // In onCreate the player view is not attached yet when this runs, so the check does
            // nothing there; onCreate adds the player at index 0 afterwards.
            if (parent == rootLayout) {
                rootLayout.removeView(getNativePlayer().playerView);
                rootLayout.addView(getNativePlayer().playerView, 0, matchParentLayoutParams());
            }
            NativeCallbacks nativeBackCheck = new NativeCallbacks(this, 5);
            NativeBridgeCallback openMenu = new NativeBridgeCallback(0, this, "openMenu", "openMenu()V", 4);
            NativeBridgeCallback finish = new NativeBridgeCallback(0, this, "finish", "finish()V", 5);
            // Back, menu and finish actions for remote keys are routed through this controller in
            // dispatchKeyEvent.
            this.keyController = new BackNavigator(webView, nativeBackCheck, openMenu, finish);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final String getDeepLinkUrl(Intent intent) {
        if (intent != null && "android.intent.action.VIEW".equals(intent.getAction())) {
            Uri data = intent.getData();
            if (data != null) {
                String scheme = data.getScheme();
                String lowerScheme;
                if (scheme != null) {
                    lowerScheme = scheme.toLowerCase(Locale.ROOT);
                } else {
                    lowerScheme = null;
                }
                // Schemes such as "intent" or a custom app scheme fail this check, and the method
                // returns null without logging.
                if ("https".equals(lowerScheme) || "http".equals(lowerScheme)) {
                    String server = Uri.parse(getBaseUrl()).getHost();
                    // If the base URL has no host, every link is logged as coming from a foreign
                    // host.
                    if (server != null) {
                        String host = data.getHost();
                        if (host == null ? false : host.equalsIgnoreCase(server)) {
                            // a deep link only works once the site has switched to TV mode
                            String storedCookies = CookieManager.getInstance().getCookie(getBaseUrl());
                            // The cookie test is a case-sensitive substring search of the whole
                            // cookie header for the exact pair.
                            if (storedCookies != null && StringsKt.contains(storedCookies, "playarr-tv-mode=on", false)) {
                                return data.toString();
                            }
                            Log.i("PlayarrTV", "deep link before TV mode is set \u2014 entering at /tv");
                            return null;
                        }
                    }
                    Log.i("PlayarrTV", "ignoring deep link for a foreign host: " + data.getHost());
                }
            }
        }
        return null;
    }

    public final NativePlayer getNativePlayer() {
        return (NativePlayer) nativePlayerHolder.getValue();
    }

    /**
     * Returning true consumes the event, so the page and the framework never see it.
     */
    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // while a fullscreen custom view is shown, Back only closes it
        if (this.customView == null || event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
            BackNavigator controller = this.keyController;
            if (controller != null) {
                int keyCode = event.getKeyCode();
                NativeBridgeCallback openMenu = controller.onMenu;
                WebView controllerWebView = controller.webView;
                // Line counter used further down, when the synthetic key script is re-indented.
                int index = 0;
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    int action = event.getAction();
                    // Any action other than down and up, such as ACTION_MULTIPLE, is swallowed so
                    // it can't reach the page.
                    if (action != KeyEvent.ACTION_DOWN) {
                        if (action != KeyEvent.ACTION_UP) {
                            return true;
                        }
                        // The long-press flag is read and then reset on every key-up, so a Back
                        // that opened the menu is swallowed once and the next press starts clean.
                        boolean longPressHandled = controller.longPressHandled;
                        controller.longPressHandled = false;
                        if (!longPressHandled) {
                            // When backHandler reports true, the controller handles Back itself
                            // and the page is not asked.
                            if ((Boolean) controller.backHandler.invoke()) {
                                controller.handleBack(false);
                                return true;
                            }
                            // ask the page to handle Back; the delayed task runs if it does not answer in time
                            BooleanRef answered = new BooleanRef();
                            // The same answered flag goes to both the delayed task, posted for
                            // 1600 ms, and the script callback.
                            DelayedRunnable fallback = new DelayedRunnable(answered, controller, 17);
                            controller.handler.postDelayed(fallback, 1600L);
                            EscapeKeyCallback callback = new EscapeKeyCallback(answered, controller, fallback);
                            controllerWebView.evaluateJavascript(BackNavigator.escapeScript, callback);
                            return true;
                        }
                        return true;
                    }
                    // holding Back opens the menu once
                    if (event.getRepeatCount() > 0 && !controller.longPressHandled) {
                        controller.longPressHandled = true;
                        openMenu.invoke();
                    }
                    return true;
                }
                // Menu and Settings open the menu on key-up only, and the matching key-down is
                // consumed so the page never sees it.
                if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_SETTINGS) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        openMenu.invoke();
                        return true;
                    }
                    return true;
                }
                // Keys missing from keyCodeMap fall through to the default dispatch. Mapped keys
                // reach the page only as a synthetic keydown, and their key-up is consumed without
                // an event.
                int webKeyCode = BackNavigator.keyCodeMap.get(event.getKeyCode(), -1);
                if (webKeyCode != -1) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        // The KeyboardEvent constructor is not given keyCode or which, so the
                        // script overrides both getters with the mapped code; the try block lets
                        // the event still be dispatched if that override fails.
                        String script = "\n            (function(){\n              var e=new KeyboardEvent('keydown',{key:'',code:'',bubbles:true,cancelable:true});\n              try{\n                Object.defineProperty(e,'keyCode',{get:function(){return "
                                + webKeyCode
                                + ";}});\n                Object.defineProperty(e,'which',{get:function(){return "
                                + webKeyCode
                                + ";}});\n              }catch(err){}\n              window.dispatchEvent(e);\n            })();\n        ";
                        // strip the common indentation of the script lines
                        Iterator lineIterator = StringsKt.lineSequence(script).iterator();
                        List lines;
                        if (!lineIterator.hasNext()) {
                            lines = Collections.emptyList();
                        } else {
                            Object first = lineIterator.next();
                            if (!lineIterator.hasNext()) {
                                lines = Collections.singletonList(first);
                            } else {
                                ArrayList allLines = new ArrayList<>();
                                allLines.add(first);
                                while (lineIterator.hasNext()) {
                                    allLines.add(lineIterator.next());
                                }
                                lines = allLines;
                            }
                        }
                        // Only non-blank lines count toward the common indent, so blank lines of
                        // any width can't shrink it to zero.
                        ArrayList<String> nonBlankLines = new ArrayList<>();
                        Iterator lineIter = lines.iterator();
                        while (lineIter.hasNext()) {
                            Object line = lineIter.next();
                            if (!StringsKt.isBlank((String) line)) {
                                nonBlankLines.add((String) line);
                            }
                        }
                        ArrayList<Integer> indents = new ArrayList<>(nonBlankLines.size());
                        for (String line : nonBlankLines) {
                            int lineLength = line.length();
                            int indent = 0;
                            while (true) {
                                if (indent >= lineLength) {
                                    indent = -1;
                                    break;
                                }
                                char charAt = line.charAt(indent);
                                // A character counts as indentation if either test treats it as
                                // whitespace; the first other character ends the count for that
                                // line.
                                if (!Character.isWhitespace(charAt) && !Character.isSpaceChar(charAt)) {
                                    break;
                                }
                                indent++;
                            }
                            if (indent == -1) {
                                indent = line.length();
                            }
                            indents.add(Integer.valueOf(indent));
                        }
                        Iterator<Integer> indentIterator = indents.iterator();
                        Integer minIndent;
                        // With no non-blank lines there is no minimum, and the indent falls back
                        // to 0 so lines are kept unchanged.
                        if (!indentIterator.hasNext()) {
                            minIndent = null;
                        } else {
                            minIndent = indentIterator.next();
                            while (indentIterator.hasNext()) {
                                Integer candidate = indentIterator.next();
                                if (minIndent.compareTo(candidate) > 0) {
                                    minIndent = candidate;
                                }
                            }
                        }
                        int commonIndent;
                        if (minIndent != null) {
                            commonIndent = minIndent;
                        } else {
                            commonIndent = 0;
                        }
                        int length = script.length();
                        int lastIndex = lines.size() - 1;
                        ArrayList<String> trimmedLines = new ArrayList<>();
                        for (Object item : lines) {
                            int nextIndex = index + 1;
                            if (index < 0) {
                                throw new ArithmeticException("Index overflow has happened.");
                            }
                            String line = (String) item;
                            String trimmed;
                            // A line is kept unless it is the first or the last line and also
                            // blank; the middle lines are always kept, even when blank.
                            if (index != 0 && index != lastIndex || !StringsKt.isBlank(line)) {
                                if (commonIndent < 0) {
                                    String message = "Requested character count " + commonIndent + " is less than zero.";
                                    throw new IllegalArgumentException(message.toString());
                                }
                                // The cut is capped at the line length, so a blank middle line
                                // shorter than the common indent becomes empty instead of
                                // throwing.
                                int cut = line.length();
                                if (commonIndent <= cut) {
                                    cut = commonIndent;
                                }
                                trimmed = line.substring(cut);
                            } else {
                                trimmed = null;
                            }
                            if (trimmed != null) {
                                trimmedLines.add(trimmed);
                            }
                            index = nextIndex;
                        }
                        // Kept lines are joined with "\n" and no newline is added at the end;
                        // every part is a String, so each takes the CharSequence branch.
                        StringBuilder builder = new StringBuilder(length);
                        Iterator<String> partIterator = trimmedLines.iterator();
                        int count = 0;
                        while (partIterator.hasNext()) {
                            Object part = partIterator.next();
                            boolean isText = true;
                            if (++count > 1) {
                                builder.append("\n");
                            }
                            if (part != null) {
                                isText = part instanceof CharSequence;
                            }
                            if (isText) {
                                builder.append((CharSequence) part);
                                continue;
                            }
                            if (part instanceof Character) {
                                builder.append(((Character) part).charValue());
                                continue;
                            }
                            builder.append(part.toString());
                        }
                        // The result of the script is not needed, so no callback is passed.
                        controllerWebView.evaluateJavascript(builder.toString(), null);
                        return true;
                    }
                    return true;
                }
            }
            // Keys with no mapping, and every key while keyController is null, go to the default
            // dispatch.
            return super.dispatchKeyEvent(event);
        }
        // Only the key-up closes the custom view; the Back key-down is consumed without action, so
        // one press closes it once.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            hideCustomView();
            return true;
        }
        return true;
    }

    /**
     * Acts only on an intent whose action extra is "retry_update"; any other or null intent is
     * ignored.
     */
    public final void handleRetryIntent(Intent intent) {
        if (intent == null || !"retry_update".equals(intent.getStringExtra("com.mimelin.playarr.tv.extra.ACTION"))) {
            return;
        }
        // Removing the extra means the same intent, if it is handled again, does not trigger a
        // second retry.
        intent.removeExtra("com.mimelin.playarr.tv.extra.ACTION");
        // Posting to rootLayout runs the task later on the main thread, after the current
        // lifecycle callback returns.
        rootLayout.post(new PostedTask(10, this));
    }

    /**
     * Nothing happens when no custom view is shown. The view is removed and the field cleared
     * before the WebView callback runs, and the WebView is then shown again and given back key
     * focus.
     */
    public final void hideCustomView() {
        View view = this.customView;
        if (view == null) {
            return;
        }
        rootLayout.removeView(view);
        this.customView = null;
        WebChromeClient.CustomViewCallback callback = this.customViewCallback;
        if (callback != null) {
            callback.onCustomViewHidden();
        }
        this.customViewCallback = null;
        webView.setVisibility(View.VISIBLE);
        webView.requestFocus();
    }

    /**
     * Clears any error state first and shows the spinner until something else hides it. Requesting
     * focus sends D-pad keys to the page.
     */
    public final void showPage(String url) {
        errorOverlay.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.VISIBLE);
        webView.loadUrl(url);
        webView.requestFocus();
    }

    /**
     * Also ends the playing state, so the screen-on flag is cleared while the error is shown.
     */
    public final void showError(String detail) {
        loadingView.setVisibility(View.GONE);
        setVideoPlaying(false);
        // INVISIBLE, so the WebView keeps its layout while the overlay covers the screen.
        webView.setVisibility(View.INVISIBLE);
        OnboardingView overlay = this.errorOverlay;
        overlay.setVisibility(View.VISIBLE);
        // Posting onto the button defers the task until the overlay, just made visible, has been
        // handled by the button's message queue.
        overlay.primaryButton.post(new PostedTask(12, overlay));
    }

    public final void reloadEntry() {
        // Every trailing slash is removed from the base URL before "/tv" is appended, so a base
        // that ends in "/" still gives a single slash before "tv".
        showPage(StringsKt.trimEnd(getBaseUrl(), '/') + "/tv?platform=tizen");
    }

    /**
     * The state is also published to UpdateChecker.
     */
    public final void setVideoPlaying(boolean playing) {
        // keep the screen on during playback
        if (playing) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Other code reads this static flag as the playback state; onDestroy and showError both
        // reset it to false.
        UpdateChecker.videoPlaying = playing;
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The views are stacked in order: the WebView is added inside setupWebView, the player
        // view is then put at index 0 below it, and the spinner and error overlay are appended on
        // top.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(getColor(R.color.background));
        rootLayout = root;
        setupWebView();
        rootLayout.addView(getNativePlayer().playerView, 0, matchParentLayoutParams());
        FrameLayout loading = new FrameLayout(this);
        loading.setBackgroundColor(getColor(R.color.background));
        ProgressBar spinner = new ProgressBar(this);
        spinner.setIndeterminate(true);
        spinner.setIndeterminateTintList(ColorStateList.valueOf(getColor(R.color.accent_blue)));
        // The spinner size is 44 density-independent pixels converted to pixels: at a density of
        // 2.0 that rounds to 88 px.
        int spinnerPx = kotlin.math.MathKt.roundToInt(44.0F * getResources().getDisplayMetrics().density);
        loading.addView(spinner, new FrameLayout.LayoutParams(spinnerPx, spinnerPx, Gravity.CENTER));
        loadingView = loading;
        rootLayout.addView(loading, matchParentLayoutParams());
        OnboardingView error = new OnboardingView(this, new NativeBridgeCallback(0, this, "reloadEntry", "reloadEntry()V", 7),
                new NativeBridgeCallback(0, this, "openServerDialog", "openServerDialog()V", 8),
                new NativeBridgeCallback(0, this, "finish", "finish()V", 9));
        error.setVisibility(View.GONE);
        errorOverlay = error;
        rootLayout.addView(error, matchParentLayoutParams());
        setContentView(rootLayout);
        // A weak reference lets the static field point at this activity without keeping it alive
        // after destruction.
        UpdateChecker.activityRef = new WeakReference<>(this);
        Context applicationContext = getApplicationContext();
        NotificationManager notificationManager = applicationContext.getSystemService(NotificationManager.class);
        // The channel is created only if it is absent.
        if (notificationManager != null && notificationManager.getNotificationChannel("playarr_updates") == null) {
            NotificationChannel channel = new NotificationChannel("playarr_updates",
                    applicationContext.getString(R.string.update_channel_name), NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(applicationContext.getString(R.string.update_channel_description));
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Runs after the update channel above has been created, so that channel already exists
        // when this call is made.
        AppUtils.createNotificationChannels(applicationContext);
        // schedule the update check, replacing a pending one
        RetryTask checkTask = UpdateChecker.checkTask;
        Handler handler = UpdateChecker.mainHandler;
        if (checkTask != null) {
            // Only one scheduled check stays pending, so a second onCreate does not queue a
            // duplicate.
            handler.removeCallbacks(checkTask);
        }
        // The first update check runs 20 seconds after creation, on the shared main handler.
        handler.postDelayed(UpdateChecker.checkTask = new RetryTask(1), 20000L);
        String deepLink = getDeepLinkUrl(getIntent());
        if (deepLink != null) {
            showPage(deepLink);
        } else {
            reloadEntry();
        }
        // Runs after the first page load has started, so a retry request arriving with the launch
        // intent is also handled.
        handleRetryIntent(getIntent());
    }

    @Override
    public final void onDestroy() {
        // The player is released first and its event sink cleared, so no player event reaches this
        // activity once it is being destroyed.
        getNativePlayer().release();
        PlayerHolder.eventSink = null;
        Reference activityRef = UpdateChecker.activityRef;
        // The shared update state is torn down only if the reference still points at this
        // instance; if another activity has replaced it, that activity's state stays untouched.
        if ((activityRef != null ? (Activity) activityRef.get() : null) == this) {
            RetryTask checkTask = UpdateChecker.checkTask;
            if (checkTask != null) {
                UpdateChecker.mainHandler.removeCallbacks(checkTask);
            }
            UpdateChecker.checkTask = null;
            UpdateDialog dialog = UpdateChecker.updateDialog;
            if (dialog != null) {
                dialog.dismissSafely();
            }
            UpdateChecker.updateDialog = null;
            // Setting this flag to true marks the update state as cancelled for the code that
            // shares it.
            AtomicBoolean cancelled = UpdateChecker.updateState;
            if (cancelled != null) {
                cancelled.set(true);
            }
            UpdateChecker.activityRef = null;
        }
        // The WebView is taken out of the layout before destroy is called, and the screen-on flag
        // is cleared first.
        if (webView != null) {
            setVideoPlaying(false);
            rootLayout.removeView(webView);
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newer intent from now on.
        setIntent(intent);
        String deepLink = getDeepLinkUrl(intent);
        // Unlike onCreate, an intent without an accepted deep link leaves the current page as it
        // is.
        if (deepLink != null) {
            showPage(deepLink);
        }
        handleRetryIntent(intent);
    }

    @Override
    public final void onPause() {
        // The resumed flag is cleared before the pause work, so shared code sees the activity as
        // inactive from here on.
        UpdateChecker.resumed = false;
        // Flushing writes cookies to persistent storage, including the TV-mode cookie that
        // getDeepLinkUrl checks.
        CookieManager.getInstance().flush();
        WebView view = webView;
        if (view != null) {
            view.onPause();
        }
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        WebView view = webView;
        if (view != null) {
            view.onResume();
        }
        UpdateChecker.resumed = true;
        Reference activityRef = UpdateChecker.activityRef;
        if (activityRef != null) {
            Activity activity = (Activity) activityRef.get();
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                // a downloaded update waits to be installed
                File pendingApk = UpdateChecker.pendingApk;
                if (pendingApk != null) {
                    UpdateChecker.pendingApk = null;
                    // The pending file is cleared either way; it is installed only if it still
                    // exists as a regular file, and then the update dialog is left for a later
                    // resume.
                    if (pendingApk.isFile()) {
                        install.PermissionChecker.installApk(activity, pendingApk);
                        return;
                    }
                }
                UpdateInfo pendingUpdate = UpdateChecker.pendingUpdate;
                if (pendingUpdate != null) {
                    Dialog dialog = UpdateChecker.updateDialog;
                    // A pending update is shown and cleared only while no update dialog is
                    // showing; otherwise it stays pending for the next resume.
                    if (dialog == null || !dialog.isShowing()) {
                        UpdateChecker.pendingUpdate = null;
                        UpdateChecker.showUpdateDialog(activity, pendingUpdate, true);
                    }
                }
            }
        }
    }

    @Override
    public final void onStop() {
        // stop native playback and report it to the page as ended
        if (getNativePlayer().pendingReset) {
            NativePlayer nativePlayer = getNativePlayer();
            ExoPlayerImpl player = nativePlayer.exoPlayer;
            if (player != null) {
                Pair[] fields = new Pair[4];
                // Position is converted from milliseconds to seconds: 90500 ms becomes 90.5.
                double positionSec = player.getCurrentPosition() / 1000.0;
                fields[0] = new Pair<>("playing", Boolean.FALSE);
                fields[1] = new Pair<>("buffering", Boolean.FALSE);
                fields[2] = new Pair<>("ended", Boolean.TRUE);
                fields[3] = new Pair<>("positionSec", Double.valueOf(positionSec));
                // The page gets an ended state before the player is released, so it stops
                // expecting playback.
                NativePlayer.sendEvent("state", fields);
                nativePlayer.release();
            }
            // The WebView background is reset even when no ExoPlayer instance exists.
            webView.setBackgroundColor(getColor(R.color.background));
        }
        super.onStop();
    }

    /**
     * The unchecked cast lets any Throwable leave a method without a throws clause, because the
     * generic type is erased at runtime; the declared return type only lets callers write "throw
     * sneakyThrow(t)".
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
