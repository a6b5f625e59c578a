/*
 * Carries one JSON payload from the JavaScript bridge thread to the main thread, handing it to
 * ShellBridge's video-start callback when kind is 0 and to its video-command callback otherwise.
 */
package app.webview;

public final class ForwardRunnable implements Runnable {
    public final int kind;
    public final ShellBridge bridge;
    public final String payload;

    public ForwardRunnable(ShellBridge bridge, String payload, int kind) {
        this.kind = kind;
        this.bridge = bridge;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                this.bridge.onVideoStart.dispatch(this.payload);
                return;
            }
            // Any kind other than 0 lands here; ShellBridge posts 1 for commands.
            default:
                this.bridge.onVideoCmd.dispatch(this.payload);
        }
    }
}
