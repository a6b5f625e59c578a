package app.player;

import app.bridge.EventSink;

import android.os.Handler;
import android.os.Looper;

/**
 * Event sink and main-thread handler shared by the native player and its
 * listener. The sink is volatile because it is read from posted callbacks.
 */
public abstract class PlayerHolder {
    public static volatile EventSink eventSink;
    /**
     * Posts to the main looper, so queued events reach the sink on the UI thread.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
}
