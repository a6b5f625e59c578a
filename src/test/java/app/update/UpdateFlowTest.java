/*
 * Drives the self-update flow end to end under Robolectric. Each test writes an update.json
 * manifest, and sometimes APK files, into a temporary folder that ReleaseServer serves on
 * loopback, and points the app at it through the playarr.update.url system property. It then
 * launches MainActivity and advances the main looper's clock to reach the scheduled checks. Work
 * done off the main thread is awaited by polling UpdateChecker's static fields while the main
 * looper is drained, so whatever the worker posts gets to run. Those statics are shared between
 * tests, which is why tearDown stops any running work before resetting them.
 */
package app.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mimelin.playarr.tv.MainActivity;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import releaseserver.ReleaseServer;

/** The self-update flow against the stand-in release server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class UpdateFlowTest {
    /**
     * The folder ReleaseServer serves. A file written here, such as update.json or an APK, becomes
     * reachable through server.latestUrl() or server.fileUrl(name).
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The notification manager the tests read through notification(id); failedDownloadsNotifyRetry
     * clears it with cancelAll between cases.
     */
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    private ReleaseServer server;
    /**
     * Only set by rawUrl, so it stays null in tests that never build a raw server; tearDown closes
     * it when present.
     */
    private ServerSocket rawServer;
    /**
     * Replaced on every launch, so pause, resume and newIntent always act on the most recently
     * built activity.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = ReleaseServer.start(tmp.getRoot(), 0);
        // Set before any activity is launched, so every check a test triggers is pointed at this
        // test's server.
        System.setProperty("playarr.update.url", server.latestUrl());
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("playarr.update.url");
        server.stop();
        if (rawServer != null) rawServer.close();
        // Setting updateState to true is the state Back leaves behind in
        // backCancelsRunningDownload, so a download still running is told to stop. The wait that
        // follows lets a running check end before the statics are nulled, so late work cannot
        // write into the next test.
        if (UpdateChecker.updateState != null) UpdateChecker.updateState.set(true);
        until(() -> !UpdateChecker.checkInProgress.get());
        // These statics outlive a single test, so each one is put back to its empty value here.
        UpdateChecker.checkTask = null;
        UpdateChecker.updateDialog = null;
        UpdateChecker.updateState = null;
        UpdateChecker.videoPlaying = false;
        UpdateChecker.resumed = false;
        UpdateChecker.pendingApk = null;
        UpdateChecker.pendingUpdate = null;
        UpdateChecker.activityRef = null;
    }

    /** 20 s after start the check finds 2.0 and prompts; "Later" snoozes the next automatic check. */
    @Test
    public void automaticCheckPromptsAndLaterSnoozes() throws Exception {
        manifest(2, apk("a.apk", 1000), ",\"notes\":\"Faster start\"");
        launch();
        // At 19 s the check is only scheduled: checkTask exists but no dialog yet. awaitDialog
        // then adds the last second to reach the 20 s mark.
        idle(Duration.ofSeconds(19));
        assertNotNull(UpdateChecker.checkTask);
        UpdateDialog d = awaitDialog(Duration.ofSeconds(1));
        // The title is the first child of the layout that holds the body text.
        assertEquals("Update available", text(((ViewGroup) d.body.getParent()).getChildAt(0)));
        assertEquals("Version 2.0 is available.", text(d.body));
        assertEquals("Faster start", text(((ScrollView) d.releaseNotesScroll).getChildAt(0)));
        assertEquals("Later", text(d.buttonRow.getChildAt(0)));
        assertEquals("Update", text(d.installButton));

        // Captured before the click, so snooze_until - now is at least the 24 h snooze (86,400,000
        // ms). The 60 s upper slack covers the time that passes between this line and the click.
        long now = System.currentTimeMillis();
        d.buttonRow.getChildAt(0).performClick();
        assertFalse(d.isShowing());
        long snooze = app.getSharedPreferences("playarr_tv_shell", 0).getLong("update_snooze_until", 0) - now;
        assertTrue(snooze >= 24 * 3600_000L && snooze < 24 * 3600_000L + 60_000);

        // A second launch reaches the 20 s check again, but the snooze stored in preferences keeps
        // it from opening a dialog.
        launch();
        idle(Duration.ofSeconds(20));
        awaitCheck();
        assertNull(UpdateChecker.updateDialog);
    }

    /** "Check for updates" in the menu reports up to date (also for a too high minSdk) and failures. */
    @Test
    public void manualCheckFromMenuReportsResult() throws Exception {
        MainActivity a = launch();
        // The manifest is written after launch; the menu check does not wait for the 20 s timer.
        // Version 1 matches the installed 1.0, so the result is "up to date".
        manifest(1, apk("a.apk", 10), "");
        checkFromMenu(a);
        assertEquals("Playarr TV 1.0 is up to date.", ShadowToast.getTextOfLatestToast());
        // Malformed JSON makes the check fail instead of reporting up to date.
        Files.writeString(new File(tmp.getRoot(), "update.json").toPath(), "{not json");
        checkFromMenu(a);
        assertEquals("Update failed", ShadowToast.getTextOfLatestToast());
        // A newer version whose minSdk is above the emulated API level is treated as no update at
        // all.
        manifest(2, apk("a.apk", 10), ",\"minSdk\":99");
        checkFromMenu(a);
        assertEquals("Playarr TV 1.0 is up to date.", ShadowToast.getTextOfLatestToast());
        // With the server stopped the request cannot connect, which is reported like the parse
        // failure.
        server.stop();
        checkFromMenu(a);
        assertEquals("Update failed", ShadowToast.getTextOfLatestToast());
        // Four checks produced exactly four toasts and no dialog.
        assertEquals(4, ShadowToast.shownToastCount());
        assertNull(UpdateChecker.updateDialog);
    }

    /** A prompt is put off for 30 min while video plays; when the app is not in front it becomes notification 4102. */
    @Test
    public void promptDeferredDuringPlaybackThenNotifiedWhenPaused() throws Exception {
        manifest(2, apk("a.apk", 10), "");
        MainActivity a = launch();
        // Playback is on before the 20 s check, so the check runs but neither a dialog nor
        // notification 4102 appears.
        a.setVideoPlaying(true);
        idle(Duration.ofSeconds(20));
        awaitCheck();
        assertNull(UpdateChecker.updateDialog);
        assertNull(notification(4102));

        a.setVideoPlaying(false);
        // With playback off and the activity paused, the next check 30 minutes later posts
        // notification 4102 instead of a dialog.
        controller.pause();
        idle(Duration.ofMinutes(30));
        awaitCheck();
        assertNull(UpdateChecker.updateDialog);
        Notification n = notification(4102);
        assertEquals("Update available", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Version 2.0 is ready. Open Playarr TV to update.",
                n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the notification leads back to MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    /** "Update" downloads with progress, then asks for the install permission and installs on return. */
    @Test
    public void updateDownloadsThenInstallsThroughFileProvider() throws Exception {
        // Seeded random content, so a file with any wrong byte fails the byte-for-byte comparisons
        // below.
        byte[] bytes = new byte[300_000];
        new java.util.Random(1).nextBytes(bytes);
        Files.write(new File(tmp.getRoot(), "b.apk").toPath(), bytes);
        manifest(2, server.fileUrl("b.apk"), sha(bytes), "");
        MainActivity a = launch();
        UpdateDialog d = awaitDialog(Duration.ofSeconds(20));
        // Pressing Update swaps the body and buttons for the progress group and posts notification
        // 4101 titled "Downloading…".
        d.installButton.performClick();
        assertEquals(View.GONE, d.body.getVisibility());
        assertEquals(View.GONE, d.buttonRow.getVisibility());
        assertEquals(View.VISIBLE, d.progressGroup.getVisibility());
        assertEquals("Downloading…", notification(4101).extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // Installs are not allowed yet, so after the download the app opens the unknown-sources
        // settings for its own package, requested with code 4103. started() skips the other
        // activity starts in between.
        Intent settings = started("android.settings.MANAGE_UNKNOWN_APP_SOURCES");
        assertEquals(4103, shadowOf(a).getLastRequestedPermission().requestCode);
        assertEquals("package:com.mimelin.playarr.tv", settings.getDataString());
        assertEquals("100%", text(d.percentText));
        assertEquals("Installing…", text(d.statusText));
        assertFalse(d.isShowing());
        assertNull(notification(4101));
        // The cached file is named after the versionCode (2 gives playarr-tv-2.apk). It is the
        // only entry in updates/, so no temporary file is left behind.
        File apk = new File(app.getCacheDir(), "updates/playarr-tv-2.apk");
        assertArrayEquals(new String[]{apk.getName()}, apk.getParentFile().list());
        assertArrayEquals(bytes, Files.readAllBytes(apk.toPath()));

        // Granting the permission and then pausing and resuming stands for the user coming back
        // from settings; the resume is what starts the install.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        controller.pause().resume();
        Intent view = started(Intent.ACTION_VIEW);
        assertEquals("content://com.mimelin.playarr.tv.fileprovider/cache/updates/playarr-tv-2.apk", view.getDataString());
        assertEquals("application/vnd.android.package-archive", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading the file back through the content resolver shows that the FileProvider URI
        // resolves to the cached APK.
        try (InputStream in = app.getContentResolver().openInputStream(view.getData())) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
    }

    /** Back during the download stops it: temp file gone, 4101 cancelled, no install and no failure notice. */
    @Test
    public void backCancelsRunningDownload() throws Exception {
        // The latch holds back the raw server's second chunk until Back has been handled.
        CountDownLatch hold = new CountDownLatch(1);
        // The response declares 100,000 bytes. The hash never gets checked because the download is
        // cancelled first.
        manifest(2, rawUrl(100_000, hold), sha(new byte[1]), "");
        launch();
        UpdateDialog d = awaitDialog(Duration.ofSeconds(20));
        d.installButton.performClick();
        File dir = new File(app.getCacheDir(), "updates");
        // Exactly one file in updates/ holding the first 10 bytes shows that the download is under
        // way.
        until(() -> { String[] f = dir.list(); return f != null && f.length == 1 && new File(dir, f[0]).length() == 10; });
        d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Runs whatever handling of the Back press was posted to the main looper.
        idle(Duration.ZERO);
        assertTrue(UpdateChecker.updateState.get());
        // Releasing the server sends the second chunk, so the download's pending read can return
        // and its cleanup can run: the temporary file is deleted and 4101 is cancelled.
        hold.countDown();
        until(() -> dir.list().length == 0 && notification(4101) == null);
        // One more second gives any late failure toast or notification the chance to show up
        // before the absence checks.
        idle(Duration.ofSeconds(1));
        assertFalse(d.isShowing());
        assertNull(notification(4102));
        assertNull(UpdateChecker.pendingUpdate);
        assertNull(UpdateChecker.pendingApk);
        assertEquals(0, ShadowToast.shownToastCount());
    }

    /** Failed connection, HTTP error, short body and sha256 mismatch each end in "Update failed" with a retry notification and leave no file. */
    @Test
    public void failedDownloadsNotifyRetry() throws Exception {
        byte[] bytes = new byte[5000];
        Files.write(new File(tmp.getRoot(), "c.apk").toPath(), bytes);
        int closedPort;
        // Binding port 0 and closing the socket yields a port with nothing listening, so the first
        // case fails to connect.
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            closedPort = s.getLocalPort();
        }
        // The four cases are a refused connection, a file the server does not have, a short body
        // and a wrong hash. In the short-body case the hash is of 10 zero bytes, exactly what
        // rawUrl sends, so only the missing 990 declared bytes can make it fail.
        String[][] cases = {
                {"http://127.0.0.1:" + closedPort + "/x.apk", sha(bytes)},
                {server.fileUrl("missing.apk"), sha(bytes)},
                {rawUrl(1000, null), sha(new byte[10])},
                {server.fileUrl("c.apk"), sha(new byte[1])},
        };
        MainActivity a = launch();
        // All cases share one activity; each menu check opens a fresh dialog for the rewritten
        // manifest.
        for (String[] c : cases) {
            manifest(2, c[0], c[1], "");
            checkFromMenu(a);
            UpdateDialog d = UpdateChecker.updateDialog;
            // Baseline for the toast count, so the wait below ends only on a toast raised by this
            // case.
            int toasts = ShadowToast.shownToastCount();
            d.installButton.performClick();
            until(() -> ShadowToast.shownToastCount() > toasts);
            assertEquals(c[0], "Update failed", ShadowToast.getTextOfLatestToast());
            assertFalse(d.isShowing());
            // The failed update stays in pendingUpdate, so a retry can reuse its URL.
            assertEquals(c[0], UpdateChecker.pendingUpdate.apkUrl);
            assertNull(notification(4101));
            Notification n = notification(4102);
            assertEquals("Update failed", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            assertEquals("Select to try again.", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertEquals("retry_update", shadowOf(n.contentIntent).getSavedIntent()
                    .getStringExtra("com.mimelin.playarr.tv.extra.ACTION"));
            assertEquals(0, new File(app.getCacheDir(), "updates").list().length);
            // Clears this case's 4102, so the next case's assertions can only be met by the
            // notification it posts itself.
            nm.cancelAll();
        }
    }

    /** Tapping the failure notice shows the failed update once in retry mode; "Retry" downloads again; a cold start checks at once. */
    @Test
    public void retryFromFailureNotification() throws Exception {
        byte[] good = new byte[2000];
        byte[] bad = new byte[1000];
        File served = new File(tmp.getRoot(), "d.apk");
        // The served file holds 1000 bytes while the hash is of 2000, so the first download fails
        // verification.
        Files.write(served.toPath(), bad);
        manifest(2, server.fileUrl("d.apk"), sha(good), "");
        MainActivity a = launch();
        checkFromMenu(a);
        UpdateChecker.updateDialog.installButton.performClick();
        until(() -> notification(4102) != null && UpdateChecker.pendingUpdate != null);
        Intent tap = shadowOf(notification(4102).contentIntent).getSavedIntent();

        // The tap is delivered to the running activity as a new intent between pause and resume.
        // Handling it removes the action extra, consumes pendingUpdate and opens the dialog in
        // retry mode without starting a network check.
        controller.pause();
        controller.newIntent(tap);
        controller.resume();
        idle(Duration.ofSeconds(1));
        assertNull(a.getIntent().getStringExtra("com.mimelin.playarr.tv.extra.ACTION"));
        assertNull(UpdateChecker.pendingUpdate);
        UpdateDialog d = UpdateChecker.updateDialog;
        assertEquals("The download of version 2.0 failed.", text(d.body));
        assertEquals("Retry", text(d.installButton));
        assertFalse(UpdateChecker.checkInProgress.get());

        // The good bytes are now served and installs are allowed, so the retry goes straight to
        // the ACTION_VIEW install.
        Files.write(served.toPath(), good);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        d.installButton.performClick();
        started(Intent.ACTION_VIEW);

        // A snooze an hour ahead would normally hold back the automatic check.
        app.getSharedPreferences("playarr_tv_shell", 0).edit()
                .putLong("update_snooze_until", System.currentTimeMillis() + 3600_000L).apply();
        // A cold start carrying the retry action but no pendingUpdate checks at once despite the
        // snooze; awaitDialog(Duration.ZERO) confirms there is no 20 s delay. putExtra makes sure
        // this intent carries the action whatever the earlier delivery did to it.
        controller = Robolectric.buildActivity(MainActivity.class, tap.putExtra(
                "com.mimelin.playarr.tv.extra.ACTION", "retry_update")).setup();
        UpdateDialog fresh = awaitDialog(Duration.ZERO);
        assertEquals("Version 2.0 is available.", text(fresh.body));
    }

    private MainActivity launch() {
        // setup() runs create, start and resume, so the activity is in front when launch returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    private void checkFromMenu(MainActivity a) throws Exception {
        // The options menu opens on Menu key-up; its row at index 2 is "Check for updates" (see
        // the row order checked in ShellInputTest).
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        ViewGroup menu = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Check for updates", text(menu.getChildAt(2)));
        menu.getChildAt(2).performClick();
        awaitCheck();
    }

    /**
     * Advances the clock by delay to reach a scheduled check, waits for that check to end, and
     * fails unless a dialog is showing.
     */
    private UpdateDialog awaitDialog(Duration delay) throws Exception {
        idle(delay);
        awaitCheck();
        UpdateDialog d = UpdateChecker.updateDialog;
        assertTrue(d != null && d.isShowing());
        return d;
    }

    /**
     * Builds the manifest by plain concatenation with no escaping, so values must not contain
     * quotes. versionName is derived from the code, so 2 gives "2.0", which matches the dialog
     * text. extra is appended raw after sha256 and must therefore begin with a comma, for example
     * ,"minSdk":99.
     */
    private void manifest(long versionCode, String apkUrl, String sha, String extra) throws Exception {
        Files.writeString(new File(tmp.getRoot(), "update.json").toPath(), "{\"versionCode\":" + versionCode
                + ",\"versionName\":\"" + versionCode + ".0\",\"apkUrl\":\"" + apkUrl + "\",\"sha256\":\"" + sha + "\"" + extra + "}");
    }

    /**
     * Takes the {url, sha256} pair that apk() returns.
     */
    private void manifest(long versionCode, String[] apk, String extra) throws Exception {
        manifest(versionCode, apk[0], apk[1], extra);
    }

    /** Writes an APK of the given size into the served folder; returns its URL and sha256. */
    private String[] apk(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        Files.write(new File(tmp.getRoot(), name).toPath(), bytes);
        return new String[]{server.fileUrl(name), sha(bytes)};
    }

    /**
     * Lowercase hex of the SHA-256 digest, two digits per byte, 64 characters in all.
     */
    private static String sha(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /** One-shot HTTP server: announces declaredLength bytes and sends 10; with hold, 10 more once released, then waits. */
    private String rawUrl(int declaredLength, CountDownLatch hold) throws Exception {
        // A backlog of 1 on loopback is enough for the single client this server answers; keeping
        // it in the field lets tearDown close it.
        rawServer = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            try (Socket s = rawServer.accept()) {
                InputStream in = s.getInputStream();
                // Skips the request headers. state counts how many characters of \r\n\r\n have
                // been seen in a row: even states expect \r, odd ones \n, and any other character
                // resets to 0. For example ...\r\n\r\n moves through 1, 2, 3, 4 and ends the loop;
                // end of stream also ends it.
                for (int state = 0, c; state < 4 && (c = in.read()) >= 0; ) {
                    state = c == (state % 2 == 0 ? '\r' : '\n') ? state + 1 : 0;
                }
                OutputStream out = s.getOutputStream();
                // Declaring declaredLength but writing only 10 bytes makes the body short whenever
                // declaredLength exceeds 10.
                out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + declaredLength + "\r\n\r\n").getBytes());
                out.write(new byte[10]);
                out.flush();
                // Without a hold, or if nothing releases it within 10 s, the try-with-resources
                // closes the socket right after the first 10 bytes.
                if (hold != null && hold.await(10, TimeUnit.SECONDS)) {
                    out.write(new byte[10]);
                    out.flush();
                    s.setSoTimeout(10_000);
                    in.read(); // the connection stays open until the client drops it
                }
            } catch (Exception ignored) {
            }
        });
        // A daemon thread cannot keep the JVM alive if the client never connects.
        t.setDaemon(true);
        t.start();
        return "http://127.0.0.1:" + rawServer.getLocalPort() + "/x.apk";
    }

    /** Waits for an activity start with this action, passing over others (the notification permission prompt). */
    private Intent started(String action) throws Exception {
        // A one-element array lets the lambda record its match. Non-matching starts are taken off
        // the queue and dropped.
        Intent[] found = new Intent[1];
        until(() -> {
            Intent i = shadowOf(app).getNextStartedActivity();
            if (i != null && action.equals(i.getAction())) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    private Notification notification(int id) {
        // Looks up the notification with a null tag and the given id.
        return shadowOf(nm).getNotification(null, id);
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private static void idle(Duration d) {
        // Moves the paused main looper's clock forward by d and runs everything that falls due;
        // Duration.ZERO runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    /** Waits for the background check to end, then runs what it posted. */
    private static void awaitCheck() throws Exception {
        until(() -> !UpdateChecker.checkInProgress.get());
    }

    private static void until(BooleanSupplier condition) throws Exception {
        // Polls for up to 10 s, draining the main looper on each pass so work posted from other
        // threads runs, with 20 ms sleeps in between. The final idle runs anything posted just as
        // the condition turned true.
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) break;
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
