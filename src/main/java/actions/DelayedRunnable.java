package actions;

import android.content.Context;
import android.widget.Toast;

import app.update.UpdateDialog;
import app.webview.BackNavigator;
import kotlin.jvm.internal.Ref;

/** Kind 13 closes the update dialog, 14 shows a toast, 17 is the Back fallback when the page is silent. */
public final class DelayedRunnable implements Runnable {
    public final int kind;
    public final Object a;
    public final Object b;

    public DelayedRunnable(int kind, Object a) {
        this(a, null, kind);
    }

    public DelayedRunnable(Object a, Object b, int kind) {
        this.kind = kind;
        this.a = a;
        this.b = b;
    }

    @Override
    public void run() {
        switch (kind) {
            case 13:
                if (a != null) ((UpdateDialog) a).dismissSafely();
                break;
            case 14:
                Toast.makeText((Context) a, (String) b, Toast.LENGTH_LONG).show();
                break;
            default: {
                Ref.BooleanRef answered = (Ref.BooleanRef) a;
                if (!answered.element) {
                    answered.element = true;
                    ((BackNavigator) b).handleBack(true);
                }
            }
        }
    }
}
