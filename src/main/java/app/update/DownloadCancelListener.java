package app.update;

import android.content.DialogInterface;

import java.util.concurrent.atomic.AtomicBoolean;

/** Cancel handler for the update dialog: while a download is running it raises the shared
 *  cancel flag; otherwise it reports the update as canceled to the dialog's callback. */
public final class DownloadCancelListener implements DialogInterface.OnCancelListener {
    public final UpdateDialog updateDialog;

    public DownloadCancelListener(UpdateDialog updateDialog) {
        this.updateDialog = updateDialog;
    }

    @Override
    public void onCancel(DialogInterface iface) {
        UpdateDialog dialog = this.updateDialog;
        // While a download runs, canceling only raises the shared flag that the download thread
        // watches. The callback is not told. With no flag published, nothing happens.
        if (dialog.installing) {
            AtomicBoolean flag = UpdateChecker.updateState;
            if (flag != null) {
                flag.set(true);
                return;
            }
            return;
        }
        // Before any download starts, canceling the dialog counts as declining the update.
        dialog.callback.onUpdateCanceled();
    }
}
