/*
 * Checks the state right after launch: the default TV entry URL is loaded, the user agent carries
 * the TV prefix and the shell suffix, the JavaScript bridge is registered as PlayarrShell, and the
 * native player's view sits below the WebView in the root layout.
 */
package com.mimelin.playarr.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.webview.ShellBridge;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** The launch loads the TV entry page with the TV user agent, the bridge and the player below the page. */
    @Test
    public void launchLoadsTvEntryPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals("https://movies.example/tv?platform=tizen", shadowOf(activity.webView).getLastLoadedUrl());
        String agent = activity.webView.getSettings().getUserAgentString();
        assertTrue(agent, agent.startsWith("Mozilla/5.0 (SMART-TV; Linux; Tizen 9.0)"));
        assertTrue(agent, agent.endsWith("PlayarrTV/1.0"));
        assertTrue(shadowOf(activity.webView).getJavascriptInterface("PlayarrShell") instanceof ShellBridge);
        // Child order sets drawing order, so the player at index 0 is drawn underneath the WebView
        // at index 1.
        assertSame(activity.getNativePlayer().playerView, activity.rootLayout.getChildAt(0));
        assertSame(activity.webView, activity.rootLayout.getChildAt(1));
    }
}
