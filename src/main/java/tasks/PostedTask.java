package tasks;

import android.app.Activity;

import app.bridge.EventSink;
import app.player.PlayerHolder;
import app.update.OnboardingView;
import app.update.UpdateChecker;

/** Kind 10 checks for updates, 11 hands an event to the page, 12 focuses the overlay's Retry. */
public final class PostedTask implements Runnable {
    public final int kind;
    public final Object target;

    public PostedTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 10:
                UpdateChecker.INSTANCE.startCheck((Activity) target, true);
                break;
            case 11: {
                EventSink sink = PlayerHolder.eventSink;
                if (sink != null) sink.success((String) target);
                break;
            }
            default:
                ((OnboardingView) target).primaryButton.requestFocus();
        }
    }
}
