// Stand-in for media3's DefaultAnalyticsCollector (androidx.media3.exoplayer.analytics): the bandwidth meter's listener; it collects nothing.
package analytics;

import util.HandlerWrapper;

public final class DefaultAnalyticsCollector {
    /** The application-looper handler on which the player's release marks it released. */
    public final HandlerWrapper handler;
    public boolean released;

    public DefaultAnalyticsCollector(HandlerWrapper handler) {
        this.handler = handler;
    }
}
