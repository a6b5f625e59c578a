package helpers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.view.Gravity;
import android.widget.TextView;

import com.mimelin.playarr.tv.MainActivity;
import com.mimelin.playarr.tv.R;

import functions.OptionAction;
import notification.NotificationBuilder;
import notification.NotificationHelper;

/** The app's shared helpers: version, codecs, dialog styling and update notifications. */
public final class AppUtils {
    public static final String CHANNEL_ID = "playarr_updates";

    public static String getVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "0" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "0";
        }
    }

    public static boolean isCodecSupported(String mimeType) {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (info.isEncoder()) continue;
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mimeType)) return true;
            }
        }
        return false;
    }

    public static int dp(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static Drawable dialogBackground(Context context) {
        GradientDrawable card = new GradientDrawable();
        card.setColor(context.getColor(R.color.background));
        card.setCornerRadius(dp(context, 14f));
        card.setStroke(dp(context, 1f), context.getColor(R.color.border));
        return card;
    }

    private static GradientDrawable rounded(Context context, int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(dp(context, 8f));
        drawable.setColor(context.getColor(color));
        return drawable;
    }

    public static TextView createButton(Context context, String label, OptionAction action) {
        TextView button = new TextView(context);
        button.setText(label);
        button.setTextSize(15.0f);
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        button.setFocusable(true);
        button.setClickable(true);
        button.setGravity(Gravity.CENTER);
        button.setMinWidth(dp(context, 132f));
        button.setPadding(dp(context, 20f), dp(context, 11f), dp(context, 20f), dp(context, 11f));
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, rounded(context, R.color.accent_blue_pressed));
        background.addState(new int[]{android.R.attr.state_focused}, rounded(context, R.color.accent_blue));
        background.addState(new int[0], rounded(context, R.color.surface));
        button.setBackground(background);
        int pressed = context.getColor(R.color.background);
        button.setTextColor(new ColorStateList(
                new int[][]{{android.R.attr.state_pressed}, {android.R.attr.state_focused}, {}},
                new int[]{pressed, pressed, context.getColor(R.color.text_primary)}));
        button.setOnClickListener(v -> action.invoke());
        return button;
    }

    public static void createNotificationChannels(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null || manager.getNotificationChannel(CHANNEL_ID) != null) return;
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                context.getString(R.string.update_channel_name), NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(context.getString(R.string.update_channel_description));
        channel.setShowBadge(false);
        manager.createNotificationChannel(channel);
    }

    public static NotificationBuilder newNotificationBuilder(Context context, String action) {
        Intent intent = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (action != null) intent.putExtra("com.mimelin.playarr.tv.extra.ACTION", action);
        NotificationBuilder builder = new NotificationBuilder(context, CHANNEL_ID);
        builder.smallIcon = android.R.drawable.stat_sys_download_done;
        builder.contentIntent = PendingIntent.getActivity(context, action == null ? 0 : 1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return builder;
    }

    public static void notify(Context context, int id, NotificationBuilder builder) {
        try {
            new NotificationHelper(context).notificationManager.notify(null, id, builder.build());
        } catch (SecurityException ignored) {
        }
    }

    public static void showDownloadProgress(Context context, String versionName, int percent) {
        NotificationBuilder builder = new NotificationBuilder(context, CHANNEL_ID);
        builder.contentTitle = NotificationBuilder.limitLength(context.getString(R.string.update_downloading));
        builder.subText = NotificationBuilder.limitLength(versionName);
        builder.smallIcon = android.R.drawable.stat_sys_download;
        builder.progressMax = 100;
        builder.progress = Math.max(percent, 0);
        builder.progressIndeterminate = percent < 0;
        builder.addFlag(Notification.FLAG_ONGOING_EVENT);
        builder.addFlag(Notification.FLAG_ONLY_ALERT_ONCE);
        notify(context, 4101, builder);
    }
}
