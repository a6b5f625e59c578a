package actions;

import android.content.Context;

/** Kind 17: the update was declined; automatic checks are snoozed for 24 hours. */
public final class UpdateCallback {
    public final Object activity;
    public final Object updateInfo;
    public final int kind;

    public UpdateCallback(Object activity, Object updateInfo, int kind) {
        this.activity = activity;
        this.updateInfo = updateInfo;
        this.kind = kind;
    }

    public void onUpdateCanceled() {
        ((Context) activity).getSharedPreferences("playarr_tv_shell", Context.MODE_PRIVATE).edit()
                .putLong("update_snooze_until", System.currentTimeMillis() + 24L * 60 * 60 * 1000).apply();
    }
}
