package actions;

import app.update.UpdateDialog;
import app.update.UpdateChecker;
import app.update.UpdateInfo;
import app.webview.ShellBridge;

/** Kind 14: the page asked to exit. Kind 15: a download failed; the update is kept for the next resume. */
public final class ExitTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object arg;

    public ExitTask(int kind, Object target) {
        this(target, null, kind);
    }

    public ExitTask(Object target, Object arg, int kind) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    @Override
    public void run() {
        if (kind == 14) {
            ((ShellBridge) target).onExit.invoke();
        } else {
            if (target != null) ((UpdateDialog) target).dismissSafely();
            UpdateChecker.pendingUpdate = (UpdateInfo) arg;
        }
    }
}
