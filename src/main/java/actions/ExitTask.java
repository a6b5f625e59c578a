package actions;

import app.update.UpdateDialog;
import app.update.UpdateChecker;
import app.update.UpdateInfo;
import app.webview.ShellBridge;

/** Kind 14: the page asked to exit. Kind 15: a download failed; the update is kept for the next resume. */
public final class ExitTask implements Runnable {
    public final int kind;
    public final Object a;
    public final Object b;

    public ExitTask(int kind, Object a) {
        this(a, null, kind);
    }

    public ExitTask(Object a, Object b, int kind) {
        this.kind = kind;
        this.a = a;
        this.b = b;
    }

    @Override
    public void run() {
        if (kind == 14) {
            ((ShellBridge) a).onPlayerStatus.invoke();
        } else {
            if (a != null) ((UpdateDialog) a).dismissSafely();
            UpdateChecker.pendingUpdate = (UpdateInfo) b;
        }
    }
}
