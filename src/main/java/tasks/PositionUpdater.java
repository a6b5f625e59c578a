package tasks;

import app.player.NativePlayer;

/** Kind 3: reports the native player's state every second while a player exists. */
public final class PositionUpdater implements Runnable {
    public final int kind;
    public final Object target;

    public PositionUpdater(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        NativePlayer host = (NativePlayer) target;
        if (host.exoPlayer != null) {
            NativePlayer.emitState(host, host.exoPlayer);
            host.handler.postDelayed(this, 1000L);
        }
    }
}
