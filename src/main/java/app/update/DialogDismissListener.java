/*
 * Clears the shared update dialog reference when its dialog is dismissed.
 */
package app.update;

import android.content.DialogInterface;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {

    public final UpdateDialog updateDialog;

    public DialogDismissListener(UpdateDialog updateDialog) {
        this.updateDialog = updateDialog;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
        // Compares identity, so dismissing an older dialog leaves a newer one registered.
        if (UpdateChecker.updateDialog == this.updateDialog) {
            UpdateChecker.updateDialog = null;
        }
    }
}
