// Stand-in for media3's PlayerView (androidx.media3.ui): a focusable frame with the controller; it has no video surface.
package ui;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import exoplayer.ExoPlayerImpl;

/**
 * Imitates media3's PlayerView only for showing and hiding the controller by key and touch; the
 * player is held just to enable the controller, and nothing is rendered.
 */
public final class PlayerView extends FrameLayout {
    public final PlayerControlView controller;

    private ExoPlayerImpl player;
    private boolean useController = true;
    private boolean controllerHideOnTouch = true;
    private boolean showSubtitleButton;
    private int resizeMode;

    public PlayerView(Context context) {
        super(context);
        controller = new PlayerControlView(context);
        addView(controller, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Focusable while the controller is in use, so that D-pad keys reach it.
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /** Null detaches the player. */
    public void setPlayer(ExoPlayerImpl player) {
        this.player = player;
        if (player == null) {
            controller.hide();
        }
    }

    public void setUseController(boolean useController) {
        this.useController = useController;
        setFocusable(useController);
        setFocusableInTouchMode(useController);
        if (!useController) {
            controller.hide();
        }
    }

    /**
     * Only stored; this stub has no content frame to resize, whereas media3's PlayerView applies
     * the mode to its aspect-ratio frame.
     */
    public void setResizeMode(int resizeMode) {
        this.resizeMode = resizeMode;
    }

    /**
     * Only stored; no subtitle button exists here, while media3 shows or hides one in the
     * controller.
     */
    public void setShowSubtitleButton(boolean showSubtitleButton) {
        this.showSubtitleButton = showSubtitleButton;
    }

    public void setControllerShowTimeoutMs(int timeoutMs) {
        controller.showTimeoutMs = timeoutMs;
    }

    public void setControllerHideOnTouch(boolean hideOnTouch) {
        this.controllerHideOnTouch = hideOnTouch;
    }

    private boolean controllerEnabled() {
        return useController && player != null;
    }

    /** A D-pad or OK key-down shows a hidden controller and is consumed. */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (controllerEnabled() && isDpadOrOk(event.getKeyCode()) && !controller.isFullyVisible()) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                controller.show();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private static boolean isDpadOrOk(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_DPAD_UP_LEFT:
            case KeyEvent.KEYCODE_DPAD_UP_RIGHT:
            case KeyEvent.KEYCODE_DPAD_DOWN_LEFT:
            case KeyEvent.KEYCODE_DPAD_DOWN_RIGHT:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                return true;
            default:
                return false;
        }
    }

    /** A touch shows a hidden controller, or hides a shown one when hide-on-touch is set. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!controllerEnabled()) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        if (!controllerEnabled()) {
            return false;
        }
        if (!controller.isFullyVisible()) {
            controller.show();
        } else if (controllerHideOnTouch) {
            controller.hide();
        }
        return true;
    }
}
