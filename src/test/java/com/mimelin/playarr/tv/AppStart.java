/*
 * Launches MainActivity under Robolectric, lets one second of main-looper time pass, and prints
 * the loaded page, the WebView user agent and whether the loading spinner and error overlay are
 * visible. Nothing is asserted; the output is only for reading.
 */
package com.mimelin.playarr.tv;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: launches MainActivity on Robolectric and prints what the screen holds. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The second of looper time lets work posted during startup run before the state is
        // printed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("Playarr TV started");
        System.out.println("  page:       " + shadowOf(activity.webView).getLastLoadedUrl());
        System.out.println("  user agent: " + activity.webView.getSettings().getUserAgentString());
        System.out.println("  spinner:    " + (activity.loadingView.getVisibility() == View.VISIBLE ? "showing" : "hidden"));
        System.out.println("  error:      " + (activity.errorOverlay.getVisibility() == View.VISIBLE ? "showing" : "hidden"));
    }
}
