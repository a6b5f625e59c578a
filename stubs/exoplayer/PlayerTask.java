// Stand-in for a media3 Runnable lambda of ExoPlayerImpl.release (androidx.media3.exoplayer), chosen by kind.
package exoplayer;

import analytics.DefaultAnalyticsCollector;

public final class PlayerTask implements Runnable {
    public final int kind;
    public final Object target;

    public PlayerTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /** Kind 3 (the only one): marks the DefaultAnalyticsCollector target released. */
    @Override
    public void run() {
        switch (kind) {
            case 3:
            default:
                ((DefaultAnalyticsCollector) target).released = true;
                break;
        }
    }
}
