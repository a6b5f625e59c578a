/*
 * Exercises the remote-control and JavaScript-bridge behaviour of MainActivity under Robolectric.
 * Key events are dispatched straight to the activity, and the results are read from the
 * ShadowWebView (evaluated scripts, back-navigation count, loaded URL), from the dialogs and
 * toasts the activity shows, and from the ShellBridge registered as PlayarrShell. Time-dependent
 * behaviour such as the exit window and the page's answer to Escape is driven by advancing the
 * main looper's clock. Statics in UpdateChecker and PlayerHolder that the activity writes are
 * reset after each test, so they do not carry over.
 */
package com.mimelin.playarr.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import app.player.PlayerHolder;
import app.update.InputDialog;
import app.update.OptionsDialog;
import app.update.UpdateChecker;
import app.webview.BackNavigator;
import app.webview.ShellBridge;

@RunWith(RobolectricTestRunner.class)
public class ShellInputTest {
    /**
     * The page loaded when no server address has been saved, or when a blank one is saved.
     */
    private static final String ENTRY = "https://movies.example/tv?platform=tizen";

    @After
    public void resetStatics() {
        UpdateChecker.videoPlaying = false;
        UpdateChecker.resumed = false;
        UpdateChecker.activityRef = null;
        UpdateChecker.checkTask = null;
        PlayerHolder.eventSink = null;
    }

    private static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Also asserts that the activity consumed the event.
     */
    private static void key(MainActivity activity, int action, int code) {
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(action, code)));
    }

    /**
     * The first child of the dialog's content frame is the dialog's own root layout.
     */
    private static ViewGroup content(Dialog dialog) {
        return (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static ShellBridge shell(MainActivity activity) {
        return (ShellBridge) shadowOf(activity.webView).getJavascriptInterface("PlayarrShell");
    }

    /** The page is asked first; otherwise history goes back, except on /tv, /login and the root, where a second Back exits. */
    @Test
    public void backAsksPageThenGoesBackOrExits() {
        MainActivity activity = launch();
        ShadowWebView web = shadowOf(activity.webView);
        // History ends on the movie page, with the login page and the entry page behind it.
        web.pushEntryToHistory(ENTRY);
        web.pushEntryToHistory("https://movies.example/login/");
        web.pushEntryToHistory("https://movies.example/movies/7");
        idle(3000); // SystemClock starts near 0: move past the 2.5 s exit window

        key(activity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        // The first Back only asks the page, by evaluating the escape script.
        assertEquals(BackNavigator.escapeScript, web.getLastEvaluatedJavascript());
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("1"); // the page consumed Escape
        idle(2000);
        assertEquals(0, web.getGoBackInvocations());
        assertEquals(0, ShadowToast.shownToastCount());

        // An answer of "0" means the page did not handle Escape, so the WebView goes back one
        // entry, to the login page.
        key(activity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("0");
        assertEquals(1, web.getGoBackInvocations());
        assertEquals("https://movies.example/login/", activity.webView.getUrl());

        key(activity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK); // the page stays silent
        // No answer after 1.5 s still gives no toast, but by 1.7 s the exit prompt appears. The
        // wait for the page therefore ends between those times, and on the login page its fallback
        // is the exit prompt rather than history.
        idle(1500);
        assertEquals(0, ShadowToast.shownToastCount());
        idle(200);
        assertEquals("Press Back again to exit", ShadowToast.getTextOfLatestToast());
        assertEquals(1, web.getGoBackInvocations()); // /login never goes back in history

        key(activity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        // A "null" answer counts as not handled, and this Back lands inside the exit window, so
        // the activity finishes.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertTrue(activity.isFinishing());
    }

    /** With the error overlay showing, Back skips the page and history; the exit window is 2.5 s. */
    @Test
    public void backOnErrorOverlayGoesStraightToExit() {
        MainActivity activity = launch();
        ShadowWebView web = shadowOf(activity.webView);
        web.pushEntryToHistory(ENTRY);
        web.pushEntryToHistory("https://movies.example/movies/7");
        idle(3000);
        // Showing the error overlay changes how Back is handled.
        activity.showError("net -2 net::ERR_NAME_NOT_RESOLVED");

        // With the overlay up, the first Back shows the exit toast at once, without the escape
        // script or history.
        key(activity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        assertNotEquals(BackNavigator.escapeScript, web.getLastEvaluatedJavascript());
        assertEquals(0, web.getGoBackInvocations());
        assertEquals(1, ShadowToast.shownToastCount());
        // 2.6 s is past the 2.5 s window, so the next Back opens a new window with a second toast;
        // only the third press, inside that window, finishes.
        idle(2600);
        key(activity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());
        key(activity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
    }

    /** Holding Back opens the menu once, and the release of that press does not go Back. */
    @Test
    public void holdingBackOpensMenuOnce() {
        MainActivity activity = launch();
        // Repeat counts 0, 1 and 2 stand for a held key; the menu opens on the first of them and
        // the repeats add no further dialog.
        for (int repeat = 0; repeat < 3; repeat++) {
            assertTrue(activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, repeat)));
        }
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertTrue(ShadowDialog.getLatestDialog() instanceof OptionsDialog);

        // The release that ends the long press is consumed: no escape script and no exit toast,
        // even 2 s later.
        key(activity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        idle(2000);
        assertNotEquals(BackNavigator.escapeScript, shadowOf(activity.webView).getLastEvaluatedJavascript());
        assertEquals(0, ShadowToast.shownToastCount());
        key(activity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK); // the next short press asks the page again
        assertEquals(BackNavigator.escapeScript, shadowOf(activity.webView).getLastEvaluatedJavascript());
    }

    /** Menu and Settings open the options on key-up; Reload is focused and, chosen, closes the menu and reloads. */
    @Test
    public void menuKeyOpensOptionsAndReloadRuns() {
        MainActivity activity = launch();
        activity.webView.loadUrl("https://movies.example/movies/7");
        // Key-down opens nothing; the options appear only on key-up.
        key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        key(activity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU);
        idle(100);

        Dialog menu = ShadowDialog.getLatestDialog();
        ViewGroup rows = content(menu);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            texts.add(((TextView) rows.getChildAt(i)).getText().toString());
        }
        // Rows 1 to 3 are actions: Reload, "Check for updates" (clicked at index 2 by
        // UpdateFlowTest) and "Server address" (index 3 in openServerDialog).
        assertEquals(List.of("Playarr TV", "Reload", "Check for updates", "Server address", "Version 1.0"), texts);
        assertTrue(rows.getChildAt(1).isFocused());
        // Although a movie page was loaded, Reload reloads the entry page.
        rows.getChildAt(1).performClick();
        assertFalse(menu.isShowing());
        assertEquals(ENTRY, shadowOf(activity.webView).getLastLoadedUrl());

        // The Settings key opens the same options dialog.
        key(activity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SETTINGS);
        assertTrue(ShadowDialog.getLatestDialog() instanceof OptionsDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Media keys reach the page as a window keydown with the TV keyCode; their key-up is swallowed; D-pad goes to the WebView. */
    @Test
    public void mediaKeysBecomeTvKeydowns() {
        MainActivity activity = launch();
        ShadowWebView web = shadowOf(activity.webView);
        // Each pair maps an Android key code to the keyCode the page should receive.
        int[][] map = {{85, 10252}, {126, 415}, {127, 19}, {86, 413}, {89, 412}, {90, 417}, {87, 418}, {88, 419}};
        for (int[] pair : map) {
            key(activity, KeyEvent.ACTION_DOWN, pair[0]);
            String script = web.getLastEvaluatedJavascript();
            // The script overrides the keyCode and which getters on a dispatched KeyboardEvent,
            // since the values are not taken from the event's init dictionary. The try/catch keeps
            // the dispatch going even where redefining these properties fails.
            assertEquals(String.format(Locale.ROOT, "(function(){\n"
                    + "  var e=new KeyboardEvent('keydown',{key:'',code:'',bubbles:true,cancelable:true});\n"
                    + "  try{\n"
                    + "    Object.defineProperty(e,'keyCode',{get:function(){return %1$d;}});\n"
                    + "    Object.defineProperty(e,'which',{get:function(){return %1$d;}});\n"
                    + "  }catch(err){}\n"
                    + "  window.dispatchEvent(e);\n"
                    + "})();", pair[1]), script);
            key(activity, KeyEvent.ACTION_UP, pair[0]);
            // assertSame shows that key-up evaluates no new script.
            assertSame(script, web.getLastEvaluatedJavascript());
        }

        // D-pad is left to the default dispatch, which hands it to the focused WebView
        String last = web.getLastEvaluatedJavascript();
        // The D-pad key is not consumed and runs no script, so the default dispatch handles it.
        assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)));
        assertSame(last, web.getLastEvaluatedJavascript());
    }

    private static EditText openServerDialog(MainActivity activity) {
        key(activity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU);
        // Row 3 is "Server address". In the input dialog child 1 is the text field and child 2 the
        // button row, with Cancel at 0 and OK at 1.
        content(ShadowDialog.getLatestDialog()).getChildAt(3).performClick();
        idle(100);
        assertTrue(ShadowDialog.getLatestDialog() instanceof InputDialog);
        return (EditText) content(ShadowDialog.getLatestDialog()).getChildAt(1);
    }

    /** The server dialog saves the trimmed address (Done or OK) and loads its TV page; Cancel closes; blank falls back. */
    @Test
    public void serverDialogSavesAddressAndLoadsIt() {
        MainActivity activity = launch();
        ShadowWebView web = shadowOf(activity.webView);
        EditText field = openServerDialog(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("https://movies.example", field.getText().toString());
        assertTrue(field.isFocused());
        // Surrounding spaces are trimmed, but the trailing slash is kept in the saved value. The
        // entry path is joined without doubling it, giving .../8096/tv?platform=tizen.
        field.setText("  http://media.local:8096/ ");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertFalse(dialog.isShowing());
        assertEquals("http://media.local:8096/",
                activity.getSharedPreferences("playarr_tv_shell", 0).getString("base_url", null));
        assertEquals("http://media.local:8096/tv?platform=tizen", web.getLastLoadedUrl());

        field = openServerDialog(activity);
        ViewGroup buttons = (ViewGroup) content(ShadowDialog.getLatestDialog()).getChildAt(2);
        // Reopening the dialog shows the saved address.
        assertEquals("http://media.local:8096/", field.getText().toString());
        field.setText("http://other.local");
        buttons.getChildAt(0).performClick(); // Cancel
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Cancel discards the edit: the saved address and the loaded page are unchanged.
        assertEquals("http://media.local:8096/tv?platform=tizen", web.getLastLoadedUrl());

        field = openServerDialog(activity);
        buttons = (ViewGroup) content(ShadowDialog.getLatestDialog()).getChildAt(2);
        // A blank address confirmed with OK falls back to the default entry page.
        field.setText("   ");
        buttons.getChildAt(1).performClick(); // OK
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(ENTRY, web.getLastLoadedUrl());
    }

    /** The page reads the shell version. */
    @Test
    public void shellVersionIsVersionName() throws Exception {
        MainActivity activity = launch();
        String versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        // The bridge reports the package's versionName as read from PackageManager.
        assertEquals(versionName, shell(activity).getShellVersion());
    }

    /** ExitApp finishes the activity on the main thread. */
    @Test
    public void exitAppFinishesActivity() {
        MainActivity activity = launch();
        shell(activity).exitApp();
        // exitApp posts the finish instead of running it at once, so the activity finishes only
        // once the main looper runs.
        assertFalse(activity.isFinishing());
        idle(10);
        assertTrue(activity.isFinishing());
    }

    /** SetPlaying keeps the screen on and tells the update checker. */
    @Test
    public void setPlayingTogglesKeepScreenOn() {
        MainActivity activity = launch();
        shell(activity).setPlaying(true);
        // The bridge posts its changes to the main looper, so the flag and
        // UpdateChecker.videoPlaying are checked only after idling.
        idle(10);
        assertTrue((activity.getWindow().getAttributes().flags & 128) != 0);
        assertTrue(UpdateChecker.videoPlaying);
        shell(activity).setPlaying(false);
        idle(10);
        assertEquals(0, activity.getWindow().getAttributes().flags & 128);
        assertFalse(UpdateChecker.videoPlaying);
    }

    private static MediaCodecInfo codec(String mime, boolean encoder) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        // The name combines the MIME type and the encoder flag (for example c.audio/ac3false), so
        // each registered codec gets a distinct name.
        return MediaCodecInfoBuilder.newBuilder().setName("c." + mime + encoder).setIsEncoder(encoder)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format).setIsEncoder(encoder).setColorFormats(new int[0]).build()).build();
    }

    /** The page reads the decoders and HDR types of the device; encoders do not count. */
    @Test
    public void nativePlayerInfoReportsCapabilities() {
        ShadowMediaCodecList.addCodec(codec("audio/ac3", false));
        ShadowMediaCodecList.addCodec(codec("audio/true-hd", false));
        // E-AC-3 exists only as an encoder, so it must be reported as unsupported.
        ShadowMediaCodecList.addCodec(codec("audio/eac3", true));
        ShadowMediaCodecList.addCodec(codec("video/hevc", false));
        // The display declares HDR10 and HLG but not Dolby Vision, which is why dolbyVision is
        // expected to be false.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setDisplayHdrCapabilities(Display.DEFAULT_DISPLAY, 1000f, 500f, 0.1f,
                Display.HdrCapabilities.HDR_TYPE_HDR10, Display.HdrCapabilities.HDR_TYPE_HLG);
        MainActivity activity = launch();
        // The audio/true-hd decoder appears under the key truehd, and every reported flag comes
        // from the decoders and display types registered above.
        assertEquals("{\"available\":true,\"audio\":{\"ac3\":true,\"eac3\":false,\"truehd\":true},"
                + "\"video\":{\"hevc\":true},\"hdr\":{\"hdr10\":true,\"dolbyVision\":false,\"hlg\":true}}",
                shell(activity).getNativePlayerInfo());
    }
}
