/*
 * Bundles a Handler with a DefaultAnalyticsCollector and a released flag, and FailTask reads the
 * session from it.
 */
package app.buffer;

import android.os.Handler;

import analytics.DefaultAnalyticsCollector;

public final class Dispatcher {
    public final Handler handler;
    public final DefaultAnalyticsCollector session;
    public boolean released;

    public Dispatcher(Handler handler, DefaultAnalyticsCollector session) {
        this.handler = handler;
        this.session = session;
    }
}
