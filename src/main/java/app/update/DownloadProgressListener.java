/*
 * Receives download progress as total and downloaded byte counts and throttles two outputs: dialog
 * refreshes posted to the main handler, and progress notifications. The three LongRef fields carry
 * state across calls and are supplied by the creator, so they can be shared with it.
 */
package app.update;

import android.content.Context;
import android.os.SystemClock;

import functions.ProgressListener;

import helpers.AppUtils;

import kotlin.Unit;
import kotlin.jvm.internal.Ref;

import java.io.Serializable;

public final class DownloadProgressListener implements ProgressListener {
    public final Ref.LongRef lastPercent;

    public final Ref.LongRef lastUiUpdate;

    public final Ref.LongRef lastNotifiedPercent;

    public final Context context;

    public final UpdateInfo updateInfo;

    public final UpdateDialog updateDialog;

    public DownloadProgressListener(Ref.LongRef lastPercent, Ref.LongRef lastUiUpdate, Ref.LongRef lastNotifiedPercent, Context context, UpdateInfo updateInfo, UpdateDialog updateDialog) {
        this.lastPercent = lastPercent;
        this.lastUiUpdate = lastUiUpdate;
        this.lastNotifiedPercent = lastNotifiedPercent;
        this.context = context;
        this.updateInfo = updateInfo;
        this.updateDialog = updateDialog;
    }

    /**
     * The first argument is the total size and the second is the downloaded count, both as boxed
     * Longs.
     */
    public final Object invoke(Serializable totalBytes, Object downloadedBytes) {
        long downloaded = (Long) downloadedBytes;
        long total = (Long) totalBytes;
        // For example, 512 of 2048 bytes gives 25, and a total of zero or less gives -1 for
        // unknown.
        long percent = total > 0 ? (downloaded * 100) / total : -1L;
        long elapsedRealtime = SystemClock.elapsedRealtime();
        // refresh the dialog when the percentage changes or at most every 500 ms
        if (percent != this.lastPercent.element || elapsedRealtime - this.lastUiUpdate.element >= 500) {
            this.lastPercent.element = percent;
            this.lastUiUpdate.element = elapsedRealtime;
            UpdateChecker.mainHandler.post(new ProgressUpdateRunnable(this.updateDialog, downloaded, total));
        }
        // No notification is shown while the size is unknown.
        if (percent >= 0) {
            Ref.LongRef lastNotified = this.lastNotifiedPercent;
            // update the notification only in steps of at least 2 percent
            if (percent - lastNotified.element >= 2) {
                lastNotified.element = percent;
                AppUtils.showDownloadProgress(this.context, this.updateInfo.versionName, (int) percent);
            }
        }
        return Unit.INSTANCE;
    }
}
