// Stand-in for androidx.core's NotificationCompat.Builder: collects the values, then builds a framework Notification.
package notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public final class NotificationBuilder {
    /**
     * Longer texts are cut to this many characters.
     */
    private static final int MAX_CHARSEQUENCE_LENGTH = 5120;

    private final Context context;
    private final String channelId;
    public CharSequence contentTitle;
    public CharSequence contentText;
    public CharSequence subText;
    public PendingIntent contentIntent;
    /**
     * A drawable resource id; 0 means none is set.
     */
    public int smallIcon;
    public int progressMax;
    public int progress;
    public boolean progressIndeterminate;
    /**
     * Notification flags (e.g. 2 = ongoing, 8 = only alert once, 16 = auto cancel), or-ed into the
     * built notification.
     */
    public int flags;

    public NotificationBuilder(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    public static CharSequence limitLength(CharSequence text) {
        if (text == null || text.length() <= MAX_CHARSEQUENCE_LENGTH) {
            return text;
        }
        return text.subSequence(0, MAX_CHARSEQUENCE_LENGTH);
    }

    public void addFlag(int mask) {
        flags |= mask;
    }

    public Notification build() {
        Notification.Builder builder = new Notification.Builder(context, channelId)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setSubText(subText)
                .setContentIntent(contentIntent)
                .setProgress(progressMax, progress, progressIndeterminate);
        if (smallIcon != 0) {
            builder.setSmallIcon(smallIcon);
        }
        Notification notification = builder.build();
        notification.flags |= flags;
        return notification;
    }
}
