/*
 * Offers an available update to the user, either as a dialog over the tracked activity or as a
 * notification, and postpones automatic checks while video plays. It reads UpdateChecker's shared
 * activity reference and its resumed and playing flags at the moment it runs.
 */
package app.update;

import jobs.RetryTask;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;

import notification.NotificationBuilder;

import kotlin.jvm.internal.Intrinsics;

import helpers.AppUtils;

import java.lang.ref.Reference;

import com.mimelin.playarr.tv.R;

public final class UpdatePromptRunnable implements Runnable {

    public final boolean manual;

    public final UpdateInfo updateInfo;

    public final Context context;

    public UpdatePromptRunnable(boolean manual, UpdateInfo updateInfo, Context context) {
        this.manual = manual;
        this.updateInfo = updateInfo;
        this.context = context;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Activity activity;
        Reference reference = UpdateChecker.activityRef;
        // A cleared reference, a finishing activity and a destroyed one are all treated as no
        // activity.
        if (reference == null || (activity = (Activity) reference.get()) == null || activity.isFinishing() || activity.isDestroyed()) {
            activity = null;
        }
        boolean manual = this.manual;
        // Manual checks are never postponed for playback.
        if (!manual && UpdateChecker.videoPlaying) {
            // try again in 30 minutes
            UpdateChecker.mainHandler.postDelayed(new RetryTask(2), 1800000L);
            return;
        }
        UpdateInfo updateInfo = this.updateInfo;
        // A dialog needs a live activity and either a manual check or a resumed activity. Otherwise
        // a notification is shown.
        if (activity != null && (manual || UpdateChecker.resumed)) {
            UpdateChecker.showUpdateDialog(activity, updateInfo, false);
            return;
        }
        Context context = this.context;
        Intrinsics.checkNotNullParameter(context, "context");
        NotificationBuilder notificationBuilder = AppUtils.newNotificationBuilder(context, null);
        notificationBuilder.contentTitle = NotificationBuilder.limitLength(context.getString(R.string.update_title));
        notificationBuilder.contentText = NotificationBuilder.limitLength(context.getString(R.string.update_notification_text, updateInfo.versionName));
        // Auto-cancel removes the notification when the user taps it.
        notificationBuilder.addFlag(Notification.FLAG_AUTO_CANCEL);
        AppUtils.notify(context, 4102, notificationBuilder);
    }
}
