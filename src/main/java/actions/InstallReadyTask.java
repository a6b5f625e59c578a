package actions;

import android.app.Activity;

import java.io.File;

import app.update.UpdateDialog;
import app.update.UpdateChecker;
import install.PermissionChecker;

/** Kind 2: the APK is verified; install it now, or keep it for the next resume. */
public final class InstallReadyTask implements Runnable {
    public final Object dialog;
    public final Object activity;
    public final Object apkFile;
    public final int kind;

    public InstallReadyTask(Object dialog, Object activity, Object apkFile, int kind) {
        this.dialog = dialog;
        this.activity = activity;
        this.apkFile = apkFile;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (dialog != null) ((UpdateDialog) dialog).dismissSafely();
        Activity a = (Activity) activity;
        if (UpdateChecker.resumed && !a.isFinishing() && !a.isDestroyed()) {
            PermissionChecker.installApk(a, (File) apkFile);
        } else {
            UpdateChecker.pendingApk = (File) apkFile;
        }
    }
}
