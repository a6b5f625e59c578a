// Stand-in for media3's PlayerControlView (androidx.media3.ui): the controller overlay, shown and hidden; it has no buttons.
package ui;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public final class PlayerControlView extends FrameLayout {
    /** After show(), the controller hides again after this many ms; 0 or less keeps it shown. */
    public int showTimeoutMs = 5000;

    private final Runnable hideAction = this::hide;

    public PlayerControlView(Context context) {
        super(context);
        setVisibility(View.GONE);
    }

    public boolean isFullyVisible() {
        return getVisibility() == View.VISIBLE;
    }

    public void show() {
        setVisibility(View.VISIBLE);
        removeCallbacks(hideAction);
        if (showTimeoutMs > 0) {
            postDelayed(hideAction, showTimeoutMs);
        }
    }

    public void hide() {
        removeCallbacks(hideAction);
        setVisibility(View.GONE);
    }
}
