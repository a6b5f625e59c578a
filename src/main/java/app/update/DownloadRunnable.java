/*
 * Runs the APK download through UpdateChecker.downloadApk, passing a DownloadProgressListener that
 * shares three Ref counters used to throttle dialog and notification progress updates. When a file
 * comes back, progress notification 4101 is cleared and an InstallReadyTask is posted to the main
 * handler. Any exception is sorted by the cancelled flag. A cancellation clears 4101 and posts a
 * DelayedRunnable, while a failure posts an ExitTask, shows a retry notification and posts an
 * error toast.
 */
package app.update;

import actions.DelayedRunnable;
import actions.ExitTask;
import actions.InstallReadyTask;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import jobs.ErrorToastRunnable;

import notification.NotificationBuilder;
import notification.NotificationHelper;

import kotlin.jvm.internal.Ref;

import helpers.AppUtils;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import com.mimelin.playarr.tv.R;

/**
 * Downloads the APK, then posts success, cancellation or failure handling to
 * UpdateChecker.mainHandler.
 */
public final class DownloadRunnable implements Runnable {

    public final Activity activity;

    public final UpdateInfo updateInfo;

    public final String userAgent;

    /**
     * Shared with downloadApk and read here only after an exception, to tell a user cancellation
     * from a real failure.
     */
    public final AtomicBoolean cancelled;

    public final Context context;

    public final UpdateDialog updateDialog;

    public DownloadRunnable(Activity activity, UpdateInfo updateInfo, String userAgent, AtomicBoolean cancelled, Context context, UpdateDialog updateDialog) {
        this.activity = activity;
        this.updateInfo = updateInfo;
        this.userAgent = userAgent;
        this.cancelled = cancelled;
        this.context = context;
        this.updateDialog = updateDialog;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Handler handler = UpdateChecker.mainHandler;
        try {
            // The -1 starting values make the first progress call refresh the dialog and let 1%
            // trigger a notification.
            Ref.LongRef lastPercent = new Ref.LongRef();
            lastPercent.element = -1L;
            // Left at 0. When the total is unknown, the first percent of -1 equals the start
            // value, but the 500 ms test still passes because elapsed realtime since boot is far
            // above 500.
            Ref.LongRef lastUiUpdate = new Ref.LongRef();
            Ref.LongRef lastNotifiedPercent = new Ref.LongRef();
            lastNotifiedPercent.element = -1L;
            File apkFile = UpdateChecker.downloadApk(activity, updateInfo, userAgent, cancelled, new DownloadProgressListener(lastPercent, lastUiUpdate, lastNotifiedPercent, context, updateInfo, updateDialog));
            // A null file clears notification 4101 but posts no install step.
            if (apkFile == null) {
                // A refused cancel is only logged, so the download result is still handled
                // normally.
                try {
                    new NotificationHelper(context).notificationManager.cancel(null, 4101);
                } catch (SecurityException e) {
                    Log.i("PlayarrUpdate", "notification cancel refused", e);
                }
            } else {
                try {
                    new NotificationHelper(context).notificationManager.cancel(null, 4101);
                } catch (SecurityException e) {
                    Log.i("PlayarrUpdate", "notification cancel refused", e);
                }
                // Posted after the cancel attempt, whether or not that attempt succeeded.
                handler.post(new InstallReadyTask(updateDialog, activity, apkFile, 2));
            }
        } catch (Exception e) {
            // An exception counts as a cancellation whenever the flag is set, whatever its type,
            // so only its simple class name is logged.
            if (cancelled.get()) {
                Log.i("PlayarrUpdate", "download cancelled (" + e.getClass().getSimpleName() + ")");
                try {
                    new NotificationHelper(context).notificationManager.cancel(null, 4101);
                } catch (SecurityException e1) {
                    Log.i("PlayarrUpdate", "notification cancel refused", e1);
                }
                // The cancellation path shows no failure notification.
                handler.post(new DelayedRunnable(13, updateDialog));
            } else {
                Log.w("PlayarrUpdate", "update download failed", e);
                // Posted before the notification is built, so the dialog step is already queued
                // even if building or showing the notification throws.
                handler.post(new ExitTask(updateDialog, updateInfo, 15));
                String versionName = updateInfo.versionName;
                // Channels are created before a builder is made for the retry_update channel.
                AppUtils.createNotificationChannels(context);
                NotificationBuilder notificationBuilder = AppUtils.newNotificationBuilder(context, "retry_update");
                notificationBuilder.contentTitle = NotificationBuilder.limitLength(context.getString(R.string.update_failed));
                notificationBuilder.contentText = NotificationBuilder.limitLength(context.getString(R.string.update_failed_text));
                // The version name goes in the sub text.
                notificationBuilder.subText = NotificationBuilder.limitLength(versionName);
                // Auto-cancel makes a tap on the notification dismiss it.
                notificationBuilder.addFlag(Notification.FLAG_AUTO_CANCEL);
                // Uses ID 4102, shared with the prompt notification in UpdatePromptRunnable.
                AppUtils.notify(context, 4102, notificationBuilder);
                // The application context is passed, so the posted task does not hold this
                // context.
                Context applicationContext = context.getApplicationContext();
                UpdateChecker.mainHandler.post(new ErrorToastRunnable(applicationContext, 3));
            }
        }
    }
}
