package tasks;

import com.mimelin.playarr.tv.player.NativePlayerActivity;

/** Kind 3: hides the player's controller. */
public final class HideRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public HideRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        ((NativePlayerActivity) target).playerView.controller.hide();
    }
}
