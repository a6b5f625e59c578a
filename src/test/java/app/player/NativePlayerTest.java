package app.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.WindowManager;

import com.mimelin.playarr.tv.MainActivity;
import com.mimelin.playarr.tv.R;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import app.update.UpdateChecker;
import app.webview.ShellBridge;
import exoplayer.ExoPlayerImpl;

/** The inline native player driven through PlayarrShell, as the page drives it. */
@RunWith(RobolectricTestRunner.class)
public class NativePlayerTest {
    private HttpServer server;
    private volatile String userAgent;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ShellBridge shell;
    /** The detail of every playarr-native event the WebView evaluated, in order. */
    private final List<JSONObject> events = new ArrayList<>();
    private String lastScript;
    private int seen;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            String path = exchange.getRequestURI().getPath();
            // short.m3u8 lasts 2 s, long.m3u8 10 min; anything else is missing.
            int segments = path.equals("/short.m3u8") ? 2 : path.equals("/long.m3u8") ? 600 : 0;
            StringBuilder body = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:1\n");
            for (int i = 0; i < segments; i++) {
                body.append("#EXTINF:1.0,\nseg").append(i).append(".ts\n");
            }
            byte[] bytes = body.append("#EXT-X-ENDLIST\n").toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(segments > 0 ? 200 : 404, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        shell = (ShellBridge) shadowOf(activity.webView).getJavascriptInterface("PlayarrShell");
    }

    @After
    public void tearDown() {
        controller.destroy();
        server.stop(0);
        PlayerHolder.eventSink = null;
        UpdateChecker.videoPlaying = false;
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Moves the clock ms forward, running the main looper's tasks one at a time and recording each event. */
    private void run(long ms) throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = SystemClock.uptimeMillis() + ms;
        while (true) {
            while (!looper.isIdle()) {
                looper.runOneTask();
                String script = shadowOf(activity.webView).getLastEvaluatedJavascript();
                if (script != null && script != lastScript && script.contains("'playarr-native'")) {
                    lastScript = script;
                    events.add(new JSONObject(script.substring(script.indexOf("{detail:") + 8, script.lastIndexOf("}))}"))));
                }
            }
            long now = SystemClock.uptimeMillis();
            if (now >= end) {
                return;
            }
            long next = looper.getNextScheduledTaskTime().toMillis();
            ShadowSystemClock.advanceBy(Duration.ofMillis((next > now ? Math.min(next, end) : end) - now));
        }
    }

    /** Waits (up to 5 s of real time) for the next event after the last one found that has the kind and field value. */
    private JSONObject await(String kind, String field, Object value) throws Exception {
        Predicate<JSONObject> match = e -> e.optString("kind").equals(kind) && value.equals(e.opt(field));
        for (long deadline = System.nanoTime() + 5_000_000_000L; System.nanoTime() < deadline; ) {
            for (; seen < events.size(); seen++) {
                if (match.test(events.get(seen))) {
                    return events.get(seen++);
                }
            }
            run(10);
            Thread.sleep(10);
        }
        fail(kind + " " + field + "=" + value + " not in " + events);
        return null;
    }

    private boolean screenOn() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private int background() {
        return shadowOf(activity.webView).getBackgroundColor();
    }

    /** Starts long.m3u8 at startSec and waits until it plays. */
    private ExoPlayerImpl play(double startSec) throws Exception {
        assertTrue(shell.nativeVideoStart("{\"url\":\"" + url("/long.m3u8") + "\",\"startSec\":" + startSec + "}"));
        await("state", "playing", true);
        return activity.getNativePlayer().exoPlayer;
    }

    private List<JSONObject> ticksDuring(long ms) throws Exception {
        int from = events.size();
        run(ms);
        List<JSONObject> ticks = new ArrayList<>();
        for (JSONObject e : events.subList(from, events.size())) {
            if (e.has("atMs")) {
                ticks.add(e);
            }
        }
        return ticks;
    }

    /** A start makes the WebView transparent and reports buffering, started and playing; bad starts post nothing. */
    @Test
    public void startReportsBufferingStartedPlaying() throws Exception {
        assertFalse(shell.nativeVideoStart("{url"));
        assertFalse(shell.nativeVideoStart("{\"url\":\"\"}"));
        run(1000);
        assertTrue(events.isEmpty());
        assertEquals(activity.getColor(R.color.background), background());

        assertTrue(shell.nativeVideoStart("{\"url\":\"" + url("/long.m3u8") + "\",\"startSec\":5}"));
        run(0);
        assertEquals(0, background());
        JSONObject buffering = await("state", "buffering", true);
        assertEquals(false, buffering.get("playing"));
        assertEquals(5.0, await("started", "kind", "started").getDouble("positionSec"), 0.0);
        await("state", "playing", true);
        assertTrue(screenOn());
        assertTrue(userAgent, userAgent.startsWith("PlayarrTV-Native/"));
    }

    /** Unreachable media reports the HTTP error and goes idle; the next start prepares the same player again. */
    @Test
    public void unreachableMediaReportsErrorThenRestarts() throws Exception {
        assertTrue(shell.nativeVideoStart("{\"url\":\"" + url("/missing.m3u8") + "\",\"startSec\":3}"));
        JSONObject error = await("error", "message", "ERROR_CODE_IO_BAD_HTTP_STATUS");
        assertEquals(3.0, error.getDouble("positionSec"), 0.0);
        JSONObject idle = await("state", "buffering", false);
        assertEquals(false, idle.get("playing"));
        assertEquals(false, idle.get("ended"));
        ExoPlayerImpl player = activity.getNativePlayer().exoPlayer;

        assertSame(player, play(0));
    }

    /** While a player exists its state and position are reported every second. */
    @Test
    public void positionTicksEverySecond() throws Exception {
        play(0);
        List<JSONObject> ticks = ticksDuring(3000);
        assertEquals(3, ticks.size());
        for (int i = 1; i < ticks.size(); i++) {
            JSONObject tick = ticks.get(i);
            assertEquals(true, tick.get("playing"));
            assertEquals(false, tick.get("buffering"));
            assertEquals(false, tick.get("ended"));
            assertEquals(1.0, tick.getDouble("positionSec") - ticks.get(i - 1).getDouble("positionSec"), 1e-9);
        }
    }

    /** Pause, seekTo, play, rate and stop commands; a raw "stop" restores the WebView colour only with no session pending. */
    @Test
    public void commandsControlPlayback() throws Exception {
        play(0);
        shell.nativeVideoCmd("\"stop\"");
        shell.nativeVideoCmd("{\"cmd\":\"pause\"}");
        await("state", "playing", false);
        assertFalse(screenOn());
        assertEquals(0, background());

        shell.nativeVideoCmd("{\"cmd\":\"seekTo\",\"sec\":30.5}");
        assertEquals(30.5, ticksDuring(1000).get(0).getDouble("positionSec"), 0.0);

        shell.nativeVideoCmd("{\"cmd\":\"play\"}");
        await("state", "playing", true);
        assertTrue(screenOn());
        shell.nativeVideoCmd("{\"cmd\":\"rate\",\"rate\":2}");
        List<JSONObject> ticks = ticksDuring(2000);
        assertEquals(2.0, ticks.get(1).getDouble("positionSec") - ticks.get(0).getDouble("positionSec"), 1e-9);

        shell.nativeVideoCmd("{\"cmd\":\"stop\"}");
        run(0);
        assertEquals(activity.getColor(R.color.background), background());
    }

    /** Stop releases the player and detaches it; keep-screen-on goes off and no more events come. */
    @Test
    public void stopReleasesPlayer() throws Exception {
        ExoPlayerImpl player = play(0);
        assertTrue(screenOn());
        shell.nativeVideoCmd("{\"cmd\":\"stop\"}");
        run(0);
        assertTrue(player.internalPlayer.released);
        assertNull(activity.getNativePlayer().exoPlayer);
        assertFalse(screenOn());
        int count = events.size();
        run(2000);
        assertEquals(count, events.size());
    }

    /** An HLS playlist with an end pauses at its end, and a later play ends it. */
    @Test
    public void endOfPlaylistPausesThenEnds() throws Exception {
        assertTrue(shell.nativeVideoStart("{\"url\":\"" + url("/short.m3u8") + "\"}"));
        await("state", "playing", true);
        run(2500);
        JSONObject paused = await("state", "playing", false);
        assertEquals(false, paused.get("ended"));
        assertEquals(2.0, paused.getDouble("positionSec"), 0.0);

        shell.nativeVideoCmd("{\"cmd\":\"play\"}");
        JSONObject ended = await("state", "ended", true);
        assertEquals(2.0, ended.getDouble("positionSec"), 0.0);
    }

    /** Leaving the app during a session reports it ended, releases the player and restores the WebView. */
    @Test
    public void stopOfActivityEndsSession() throws Exception {
        ExoPlayerImpl player = play(0);
        run(1500);
        double positionSec = player.getCurrentPosition() / 1000.0;
        controller.pause().stop();
        JSONObject ended = await("state", "ended", true);
        assertEquals(false, ended.get("playing"));
        assertEquals(false, ended.get("buffering"));
        assertEquals(positionSec, ended.getDouble("positionSec"), 0.0);
        assertNull(activity.getNativePlayer().exoPlayer);
        assertFalse(screenOn());
        assertEquals(activity.getColor(R.color.background), background());
    }
}
