package jobs;

import android.app.Activity;

import app.update.UpdateChecker;

/** Kind 1: the automatic check after start. Kind 2: the re-check after a prompt deferred during playback. */
public final class RetryTask implements Runnable {
    public final int kind;

    public RetryTask(int kind) {
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 1) {
            UpdateChecker.checkTask = null;
        }
        Object activity = UpdateChecker.activityRef == null ? null : UpdateChecker.activityRef.get();
        if (activity instanceof Activity && !((Activity) activity).isFinishing() && !((Activity) activity).isDestroyed()) {
            UpdateChecker.INSTANCE.startCheck((Activity) activity, false);
        }
    }
}
