/*
 * Runs NativePlayerActivity under Robolectric against a local HTTP server that serves HLS
 * playlists, and records the JSON events the activity sends through PlayerHolder.eventSink. Each
 * test builds a payload JSON string and passes it as the "payload" extra. It then polls the event
 * list or the player state while advancing the main looper and sleeping, because the playlist is
 * fetched over a real socket. Events carry kind and positionSec, plus message for errors and
 * completed for ends. tearDown destroys any activity still alive, then clears the sink and the
 * video-playing flag and stops the server.
 */
package com.mimelin.playarr.tv.player;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.player.PlayerHolder;
import app.update.UpdateChecker;
import common.MediaSpec;
import common.SubtitleConfiguration;
import exoplayer.ExoPlayerImpl;

@RunWith(RobolectricTestRunner.class)
public class NativePlayerActivityTest {
    /**
     * Copy-on-write because await iterates this list while playback callbacks may still append to
     * it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<ActivityController<NativePlayerActivity>> launched = new ArrayList<>();
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A 600-second playlist that keeps playing for the whole test, and a 1-second one that
        // reaches its end quickly.
        servePlaylist("/long.m3u8", 600);
        servePlaylist("/short.m3u8", 1);
        server.createContext("/missing.m3u8", x -> {
            // A 404 with a length of -1 sends no body.
            x.sendResponseHeaders(404, -1);
            x.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Installed before any launch so that the first event is not lost.
        PlayerHolder.eventSink = events::add;
    }

    @After
    public void tearDown() {
        for (ActivityController<NativePlayerActivity> c : launched) {
            // Skips activities that the test already destroyed itself.
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
        PlayerHolder.eventSink = null;
        UpdateChecker.videoPlaying = false;
        server.stop(0);
    }

    /** READY reports "started" at the start position; two track options show the hint; the screen stays on. */
    @Test
    public void payloadStartsPlayback() throws Exception {
        NativePlayerActivity a = launch(payload("/long.m3u8", 12.5, "[]",
                "[{'label':'English','selected':true},{'label':'French'}]")).get();

        // The delta of 0 requires "started" to report the requested 12.5 exactly.
        assertEquals(12.5, await("started", 1).getDouble("positionSec"), 0);
        assertEquals(3, a.player.getPlaybackState());
        assertTrue(a.player.getPlayWhenReady());
        // The hint toast is compared with one of the activity's own string resources.
        assertEquals(a.getString(2131492939), ShadowToast.getTextOfLatestToast());
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // Only "started" has been sent by this point.
        assertEquals(1, events.size());
    }

    /** Bad JSON, a missing or an empty url → one "error" {0, "invalid payload"}, finish, no "ended" on destroy. */
    @Test
    public void unreadablePayloadReportsErrorAndFinishes() throws Exception {
        // Three bad payloads: malformed JSON, no url, and an empty url.
        for (String raw : new String[] {"{bad", "{'startPositionSec':3}", "{'url':''}"}) {
            events.clear();
            ActivityController<NativePlayerActivity> c = launch(raw.replace('\'', '"'));
            assertTrue(raw, c.get().isFinishing());
            c.pause().stop().destroy();
            // Idles after destroy so that any event posted during teardown is counted; a count of
            // one proves no "ended" follows the error.
            shadowOf(getMainLooper()).idle();

            assertEquals(raw, 1, events.size());
            JSONObject error = new JSONObject(events.get(0));
            assertEquals("error", error.getString("kind"));
            assertEquals(0, error.getDouble("positionSec"), 0);
            assertEquals("invalid payload", error.getString("message"));
        }
    }

    /** Subtitles with a url go on the MediaItem as text/vtt; playback starts at startPositionSec; a default keeps text on; one track option shows no hint. */
    @Test
    public void subtitlesAndStartPositionReachThePlayer() throws Exception {
        // The German entry has no url and is left out, leaving 2 configurations. French has no
        // label, so its language "fr" becomes the label, and its isDefault gives selectionFlags 1
        // while the others get 0.
        NativePlayerActivity a = launch(payload("/long.m3u8", 30, "[{'url':'" + base + "/en.vtt','language':'en','label':'English'},"
                + "{'url':'" + base + "/fr.vtt','language':'fr','isDefault':true},{'language':'de','label':'German'}]", "[{'label':'fr'}]")).get();

        assertEquals(30.0, await("started", 1).getDouble("positionSec"), 0);
        assertEquals(base + "/long.m3u8", spec(a).uri.toString());
        assertEquals(2, spec(a).subtitleConfigurations.size());
        SubtitleConfiguration en = subtitle(a, 0);
        SubtitleConfiguration fr = subtitle(a, 1);
        assertEquals(base + "/en.vtt", en.uri.toString());
        assertEquals("text/vtt", en.mimeType);
        assertEquals("en", en.language);
        assertEquals("English", en.label);
        assertEquals(0, en.selectionFlags);
        assertEquals("fr", fr.label);
        assertEquals(1, fr.selectionFlags);
        assertFalse(textDisabled(a));
        assertNull(ShadowToast.getLatestToast());
    }

    /** MENU or a held BACK opens the dialog; a choice closes it and resumes at the position with that subtitle or none. */
    @Test
    public void trackDialogSwitchesSubtitleAtCurrentPosition() throws Exception {
        NativePlayerActivity a = launch(payload("/long.m3u8", 0,
                "[{'url':'" + base + "/en.vtt','label':'English'},{'url':'" + base + "/fr.vtt','label':'French'}]",
                "[{'label':'English'},{'label':'French','selected':true}]")).get();
        await("started", 1);
        // With no default subtitle, text starts disabled even though a track option is marked
        // selected.
        assertTrue(textDisabled(a));

        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog lists the subtitle labels plus "Off", and it checks the item of the option
        // marked selected (index 1).
        assertArrayEquals(new CharSequence[] {"English", "French", "Off"}, shadowOf(dialog).getItems());
        assertEquals(1, dialog.getListView().getCheckedItemPosition());
        // Plays for two seconds first, so that the switch can be shown to resume near 2000 ms
        // instead of restarting from 0.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        long at = a.player.getCurrentPosition();
        assertTrue(at >= 2000);
        shadowOf(dialog).clickOnItem(0);

        assertFalse(dialog.isShowing());
        // Robolectric's clock may move a few ms during the click, before the listener reads the position.
        assertEquals(at, a.player.getCurrentPosition(), 100);
        assertEquals(1, subtitle(a, 0).selectionFlags);
        assertEquals(0, subtitle(a, 1).selectionFlags);
        assertFalse(textDisabled(a));
        // The choice puts a new media item on the player, so the test waits for READY again before
        // the next step.
        awaitReady(a);

        // A BACK key-down with a repeat count of 1 counts as held; it opens the dialog with
        // English, the last choice, checked.
        a.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 1));
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(0, dialog.getListView().getCheckedItemPosition());
        // Item 2 is "Off": every flag is cleared and text is disabled.
        shadowOf(dialog).clickOnItem(2);
        assertEquals(0, subtitle(a, 0).selectionFlags);
        assertTrue(textDisabled(a));
        awaitReady(a);
        // Switching subtitles sends no further "started".
        assertEquals(1, events.size());
    }

    /** PLAY_PAUSE key-up toggles; OK shows the controller; BACK hides it, and BACK again finishes. */
    @Test
    public void keysToggleShowHideAndFinish() throws Exception {
        NativePlayerActivity a = launch(payload("/long.m3u8", 0, "[]", "[]")).get();
        await("started", 1);

        // Key-down alone leaves playback as it was; the toggle happens on key-up.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertTrue(a.player.getPlayWhenReady());
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertFalse(a.player.getPlayWhenReady());
        press(a, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(a.player.getPlayWhenReady());
        press(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(a.playerView.controller.isFullyVisible());
        // The first BACK only hides the visible controller; the second one finishes the activity.
        press(a, KeyEvent.KEYCODE_BACK);
        assertFalse(a.playerView.controller.isFullyVisible());
        assertFalse(a.isFinishing());
        press(a, KeyEvent.KEYCODE_BACK);
        assertTrue(a.isFinishing());
    }

    /** A new readable payload restarts on the same player with a new "started"; an unreadable one is ignored. */
    @Test
    public void newIntentRestartsOnSamePlayer() throws Exception {
        ActivityController<NativePlayerActivity> c = launch(payload("/long.m3u8", 0, "[]", "[]"));
        NativePlayerActivity a = c.get();
        await("started", 1);
        ExoPlayerImpl player = a.player;

        c.newIntent(intent("{bad"));
        // The unreadable payload sends no event and leaves the current media and READY state
        // untouched.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, events.size());
        assertEquals(base + "/long.m3u8", spec(a).uri.toString());
        assertEquals(3, a.player.getPlaybackState());

        c.newIntent(intent(payload("/long.m3u8?next", 7, "[]", "[]")));
        // Waits for the second "started", at the new start of 7 seconds, on the same player
        // instance.
        assertEquals(7.0, await("started", 2).getDouble("positionSec"), 0);
        assertSame(player, a.player);
        assertEquals(base + "/long.m3u8?next", spec(a).uri.toString());
        assertFalse(a.isFinishing());
    }

    /** OnStart marks video playing and hides the controller 10 s later; onStop clears it and pauses for good. */
    @Test
    public void startStopTrackPlayingHideAndPause() throws Exception {
        ActivityController<NativePlayerActivity> c = launch(payload("/long.m3u8", 0, "[]", "[]"));
        NativePlayerActivity a = c.get();
        assertTrue(UpdateChecker.videoPlaying);

        // With a D-pad press at 7 s in between, the controller is still shown at 9.9 s and hidden
        // by 10.1 s after launch.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(7));
        press(a, KeyEvent.KEYCODE_DPAD_DOWN);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertTrue(a.playerView.controller.isFullyVisible());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(a.playerView.controller.isFullyVisible());

        assertTrue(a.player.getPlayWhenReady());
        // Stop clears both the flag and playWhenReady; restart and resume set the flag again but
        // leave playback paused.
        c.pause().stop();
        assertFalse(UpdateChecker.videoPlaying);
        assertFalse(a.player.getPlayWhenReady());
        c.restart().resume();
        assertTrue(UpdateChecker.videoPlaying);
        assertFalse(a.player.getPlayWhenReady());
    }

    /** ENDED → "ended" completed + finish; HTTP 404 → "error" + finish, no "ended"; destroy → release, then "ended" not completed. */
    @Test
    public void endErrorAndDestroyReportOnce() throws Exception {
        ActivityController<NativePlayerActivity> c = launch(payload("/short.m3u8", 0, "[]", "[]"));
        JSONObject ended = await("ended", 1);
        // The short playlist ends at 1.0 s, so "ended" reports that position with completed true.
        assertEquals(1.0, ended.getDouble("positionSec"), 0);
        assertTrue(ended.getBoolean("completed"));
        assertTrue(c.get().isFinishing());
        c.pause().stop().destroy();
        shadowOf(getMainLooper()).idle();
        // Two events, "started" and "ended": destroy after a natural end adds no second "ended".
        assertEquals(2, events.size());

        events.clear();
        c = launch(payload("/missing.m3u8", 4, "[]", "[]"));
        JSONObject error = await("error", 1);
        // A failed load reports the requested start position, with the error code name as the
        // message.
        assertEquals(4.0, error.getDouble("positionSec"), 0);
        assertEquals("ERROR_CODE_IO_BAD_HTTP_STATUS", error.getString("message"));
        assertTrue(c.get().isFinishing());
        c.pause().stop().destroy();
        shadowOf(getMainLooper()).idle();
        assertEquals(1, events.size());

        events.clear();
        c = launch(payload("/long.m3u8", 0, "[]", "[]"));
        await("started", 1);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        ExoPlayerImpl player = c.get().player;
        // Stopping pauses the player first, so the position read here is the one destroy should
        // report.
        c.pause().stop();
        double at = player.getCurrentPosition() / 1000.0;
        assertTrue(at >= 3);
        c.destroy();
        // Destroy releases the player and nulls the field before sending the "ended" with
        // completed false.
        assertTrue(player.internalPlayer.released);
        assertNull(c.get().player);
        ended = await("ended", 1);
        assertEquals(at, ended.getDouble("positionSec"), 0);
        assertFalse(ended.getBoolean("completed"));
    }

    private void servePlaylist(String path, int seconds) {
        // A one-segment playlist whose target duration and segment length are both the given
        // number of seconds; the body is built once and served with its exact length.
        byte[] body = ("#EXTM3U\n#EXT-X-TARGETDURATION:" + seconds + "\n#EXTINF:" + seconds + ".0,\nseg0.ts\n#EXT-X-ENDLIST\n")
                .getBytes(StandardCharsets.UTF_8);
        server.createContext(path, x -> {
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
    }

    private String payload(String path, double start, String subtitles, String trackOptions) {
        // Single quotes keep the Java literals readable and are swapped for double quotes at the
        // end; subtitles and trackOptions are pasted in as raw JSON. For example, "/long.m3u8", 0,
        // "[]", "[]" gives
        // {"url":"<base>/long.m3u8","startPositionSec":0.0,"subtitles":[],"trackOptions":[]}.
        return ("{'url':'" + base + path + "','startPositionSec':" + start + ",'subtitles':" + subtitles
                + ",'trackOptions':" + trackOptions + "}").replace('\'', '"');
    }

    private static Intent intent(String payload) {
        return new Intent(RuntimeEnvironment.getApplication(), NativePlayerActivity.class).putExtra("payload", payload);
    }

    private ActivityController<NativePlayerActivity> launch(String payload) {
        ActivityController<NativePlayerActivity> c = Robolectric.buildActivity(NativePlayerActivity.class, intent(payload)).setup();
        // Recorded so that tearDown can destroy it if the test does not.
        launched.add(c);
        return c;
    }

    /** Idles the main looper in small steps until the n-th event of that kind arrives (about 5 s at most). */
    private JSONObject await(String kind, int n) throws Exception {
        // Each round counts the matching events from scratch and returns the n-th one. The 50 ms
        // of looper time plus 20 ms of real sleep lets work off the main looper, such as the HTTP
        // server's, make progress.
        for (int i = 0; i < 250; i++) {
            int seen = 0;
            for (String e : events) {
                JSONObject json = new JSONObject(e);
                if (json.getString("kind").equals(kind) && ++seen == n) return json;
            }
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        throw new AssertionError("no " + kind + " #" + n + " in " + events);
    }

    private static void awaitReady(NativePlayerActivity a) throws InterruptedException {
        // Uses the same polling pattern as await, stopping as soon as the playback state is 3, the
        // value payloadStartsPlayback expects once playback has started.
        for (int i = 0; i < 250 && a.player.getPlaybackState() != 3; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertEquals(3, a.player.getPlaybackState());
        assertTrue(a.player.getPlayWhenReady());
    }

    /**
     * Sends a down and then an up event, because several key handlers act only on the up.
     */
    private static void press(NativePlayerActivity a, int code) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    private static MediaSpec spec(NativePlayerActivity a) {
        // Reads the request from the player's first media source holder, so it reflects whatever
        // media item was set most recently.
        return a.player.mediaSourceHolders.get(0).source.mediaItem.localConfiguration;
    }

    private static SubtitleConfiguration subtitle(NativePlayerActivity a, int index) {
        return (SubtitleConfiguration) spec(a).subtitleConfigurations.get(index);
    }

    private static boolean textDisabled(NativePlayerActivity a) {
        // True when the player's track selection parameters list track type 3 as disabled.
        return a.player.getTrackSelectionParameters().disabledTrackTypes.contains(3);
    }
}
