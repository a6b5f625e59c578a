/*
 * Applies one download progress snapshot to the update dialog's progress bar and text views. With
 * a known total it shows a capped percentage and switches the status to installing at 100%. With
 * an unknown total the bar turns indeterminate and the text shows whole megabytes. Each view is a
 * late-initialised property, and an unset one raises an error instead of being skipped.
 */
package app.update;

import android.widget.ProgressBar;
import android.widget.TextView;

import kotlin.jvm.internal.Intrinsics;

import com.mimelin.playarr.tv.R;

public final class ProgressUpdateRunnable implements Runnable {

    public final UpdateDialog updateDialog;

    public final long bytesDownloaded;

    public final long totalBytes;

    public ProgressUpdateRunnable(UpdateDialog updateDialog, long bytesDownloaded, long totalBytes) {
        this.updateDialog = updateDialog;
        this.bytesDownloaded = bytesDownloaded;
        this.totalBytes = totalBytes;
    }

    @Override // java.lang.Runnable
    public final void run() {
        UpdateDialog updateDialog = this.updateDialog;
        // The runnable may run after the dialog has closed, and then it does nothing.
        if (updateDialog == null || !updateDialog.isShowing()) {
            return;
        }
        long downloaded = this.bytesDownloaded;
        long total = this.totalBytes;
        if (total <= 0) {
            // unknown size: show the downloaded amount in MB
            ProgressBar progressBar = updateDialog.progressBar;
            if (progressBar == null) {
                Intrinsics.throwUninitializedPropertyAccessException("progressBar");
                throw null;
            }
            progressBar.setIndeterminate(true);
            TextView percentText = updateDialog.percentText;
            if (percentText != null) {
                // Integer division truncates, so 5,242,880 bytes shows 5 MB and 1,572,864 bytes
                // shows 1 MB.
                percentText.setText((downloaded / 1048576) + " MB");
                return;
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("percentText");
                throw null;
            }
        }
        // For example, 150 of 200 bytes gives 75. A downloaded count above the total, such as 300
        // of 200, gives 150, which is capped at 100.
        int percent = kotlin.ranges.RangesKt.coerceAtMost((int) ((100 * downloaded) / total), 100);
        ProgressBar progressBar = updateDialog.progressBar;
        if (progressBar == null) {
            Intrinsics.throwUninitializedPropertyAccessException("progressBar");
            throw null;
        }
        progressBar.setIndeterminate(false);
        progressBar.setProgress(percent);
        TextView percentText = updateDialog.percentText;
        if (percentText == null) {
            Intrinsics.throwUninitializedPropertyAccessException("percentText");
            throw null;
        }
        percentText.setText(percent + "%");
        if (percent >= 100) {
            TextView statusText = updateDialog.statusText;
            if (statusText != null) {
                statusText.setText(R.string.update_installing);
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("statusText");
                throw null;
            }
        }
    }
}
