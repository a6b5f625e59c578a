// Stand-in for media3's DefaultBandwidthMeter (androidx.media3.exoplayer.upstream): holds its listeners' entries; it measures nothing.
package upstream;

import app.buffer.Dispatcher;

import java.util.concurrent.CopyOnWriteArrayList;

public final class DefaultBandwidthMeter implements BandwidthMeter {
    public final EventDispatcher eventDispatcher = new EventDispatcher();

    public DefaultBandwidthMeter() {
    }

    /** The registered listeners, each with the handler it is told on. */
    public static final class EventDispatcher {
        public final CopyOnWriteArrayList<Dispatcher> handlers = new CopyOnWriteArrayList<>();
    }
}
