package playback;

import app.webview.ShellBridge;

/** Kind 2: the page's video started or stopped playing. */
public final class PlayingTask implements Runnable {
    public final ShellBridge bridge;
    public final boolean playing;
    public final int kind;

    public PlayingTask(ShellBridge bridge, boolean playing, int kind) {
        this.bridge = bridge;
        this.playing = playing;
        this.kind = kind;
    }

    @Override
    public void run() {
        bridge.onPlaying.dispatch(playing);
    }
}
