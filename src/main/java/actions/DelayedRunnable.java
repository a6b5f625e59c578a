package actions;

import android.content.Context;
import android.widget.Toast;

import app.update.UpdateDialog;
import app.webview.BackNavigator;
import kotlin.jvm.internal.Ref;

/** Kind 13 closes the update dialog, 14 shows a toast, 17 is the Back fallback when the page is silent. */
public final class DelayedRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object arg;

    public DelayedRunnable(int kind, Object target) {
        this(target, null, kind);
    }

    public DelayedRunnable(Object target, Object arg, int kind) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    @Override
    public void run() {
        switch (kind) {
            case 13:
                if (target != null) ((UpdateDialog) target).dismissSafely();
                break;
            case 14:
                Toast.makeText((Context) target, (String) arg, Toast.LENGTH_LONG).show();
                break;
            default: {
                Ref.BooleanRef answered = (Ref.BooleanRef) target;
                if (!answered.element) {
                    answered.element = true;
                    ((BackNavigator) arg).handleBack(true);
                }
            }
        }
    }
}
