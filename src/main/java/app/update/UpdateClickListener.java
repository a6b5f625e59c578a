package app.update;

import actions.UpdateCallback;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import java.util.concurrent.atomic.AtomicBoolean;

import install.PermissionChecker;
import helpers.AppUtils;

/** Click handler for the update dialog's buttons: action 0 reports the update as canceled
 *  and dismisses the dialog; any other action hides the body, notes and buttons, shows the
 *  progress group and starts the download on a background thread (only once). */
public final class UpdateClickListener implements View.OnClickListener {
    public final int action;//0=cancel and dismiss, otherwise start the download
    public final UpdateDialog dialog;

    public UpdateClickListener(UpdateDialog dialog, int action) {
        this.action = action;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        UpdateDialog dialog = this.dialog;
        switch (action) {
            case 0 -> { dialog.callback.onUpdateCanceled(); dialog.dismiss(); }
            default -> {
                // installing is checked and then set before any work, so repeated clicks never
                // start a second download thread.
                if (dialog.installing) {
                    return;
                }
                dialog.installing = true;
                View body = dialog.body;
                // The notes views may be absent, so they are null-checked.
                body.setVisibility(View.GONE);
                View notesLabel = dialog.releaseNotesLabel;
                if (notesLabel != null) {
                    notesLabel.setVisibility(View.GONE);
                }
                View notesScroll = dialog.releaseNotesScroll;
                if (notesScroll != null) {
                    notesScroll.setVisibility(View.GONE);
                }
                View buttonRow = dialog.buttonRow;
                buttonRow.setVisibility(View.GONE);
                View progressGroup = dialog.progressGroup;
                progressGroup.setVisibility(View.VISIBLE);
                UpdateCallback callback = dialog.callback;
                Handler handler = UpdateChecker.mainHandler;
                // Each download gets a fresh flag. It is published through
                // UpdateChecker.updateState so the cancel listener can set it, and the thread gets
                // the same instance.
                AtomicBoolean cancelFlag = new AtomicBoolean(false);
                UpdateChecker.updateState = cancelFlag;
                // callback.activity must be an Activity, or this cast throws.
                Activity context = (Activity) callback.activity;
                String versionName = UpdateChecker.getPackageInfo(context).versionName;
                // versionName "1.4" gives "PlayarrTV-Updater/1.4". A null versionName gives
                // "PlayarrTV-Updater/0".
                String userAgent = "PlayarrTV-Updater/".concat(versionName == null ? "0" : versionName);
                Context applicationContext = context.getApplicationContext();
                UpdateDialog updateDialog = UpdateChecker.updateDialog;
                // On Android 13 and later, ask for the notification permission only once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && PermissionChecker.checkNotificationPermission(context) != PackageManager.PERMISSION_GRANTED) {
                    SharedPreferences sharedPreferences = context.getSharedPreferences("playarr_tv_shell", Context.MODE_PRIVATE);
                    if (!sharedPreferences.getBoolean("notif_permission_asked", false)) {
                        // The flag is saved before the request, so a prompt that fails or is
                        // dismissed is never shown again.
                        sharedPreferences.edit().putBoolean("notif_permission_asked", true).apply();
                        try {
                            // 4103 is the request code. A failure is only logged, and the download
                            // goes ahead without the permission.
                            context.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 4103);
                        } catch (Exception e) {
                            Log.i("PlayarrUpdate", "notification permission prompt unavailable", e);
                        }
                    }
                }
                UpdateInfo info = (UpdateInfo) callback.updateInfo;
                // The notification is posted before the thread starts, with -1 passed as its
                // progress argument.
                AppUtils.showDownloadProgress(applicationContext, info.versionName, -1);
                new Thread(new DownloadRunnable(context, info, userAgent, cancelFlag, applicationContext, updateDialog), "playarr-update-dl").start();
            }
        }
    }
}
