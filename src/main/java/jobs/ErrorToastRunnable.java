package jobs;

import android.content.Context;
import android.widget.Toast;

import notification.NotificationHelper;

import com.mimelin.playarr.tv.R;

/** Kind 3: a check or download failed; the progress notification goes and "Update failed" shows. */
public final class ErrorToastRunnable implements Runnable {
    public final Context context;
    public final int kind;

    public ErrorToastRunnable(Object context, int kind) {
        this.context = (Context) context;
        this.kind = kind;
    }

    @Override
    public void run() {
        try {
            new NotificationHelper(context).notificationManager.cancel(null, 4101);
        } catch (SecurityException ignored) {
        }
        Toast.makeText(context, R.string.update_failed, Toast.LENGTH_LONG).show();
    }
}
