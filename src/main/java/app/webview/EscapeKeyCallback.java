package app.webview;

import actions.DelayedRunnable;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import android.webkit.ValueCallback;

/**
 * Receives the result of the Escape-key script. Runs at most once; if the page did
 * not consume the key, falls back to the native back handling.
 */
public final class EscapeKeyCallback implements ValueCallback<String> {
    public final Ref.BooleanRef guard;
    public final BackNavigator navigator;
    public final DelayedRunnable timeoutTask;

    public EscapeKeyCallback(Ref.BooleanRef guard, BackNavigator navigator, DelayedRunnable timeoutTask) {
        this.guard = guard;
        this.navigator = navigator;
        this.timeoutTask = timeoutTask;
    }

    @Override
    public final void onReceiveValue(String result) {
        // The flag is a shared reference, so only the first delivery acts and later ones return at
        // once.
        if (this.guard.element) {
            return;
        }
        this.guard.element = true;
        this.navigator.handler.removeCallbacks(this.timeoutTask);
        // The script yields 1 when the page consumed Escape; any other value, null included, falls
        // back to native back with history allowed.
        if (Intrinsics.areEqual(result, "1")) {
            return;
        }
        this.navigator.handleBack(true);
    }
}
