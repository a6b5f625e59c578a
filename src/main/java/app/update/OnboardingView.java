package app.update;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.bridge.NativeBridgeCallback;

import com.mimelin.playarr.tv.MainActivity;
import com.mimelin.playarr.tv.R;

import helpers.AppUtils;

/** Full-screen error view: a title, a subtitle and a centered row of three buttons.
 *  The caller supplies the click action of each button. */
public final class OnboardingView extends FrameLayout {
    /** The first button in the row. */
    public final TextView primaryButton;

    /**
     * The callbacks map to the buttons left to right: onRetry to primaryButton, onChangeServer to
     * the middle button, onExit to the last.
     */
    public OnboardingView(MainActivity activity, NativeBridgeCallback onRetry, NativeBridgeCallback onChangeServer, NativeBridgeCallback onExit) {
        // The backdrop is clickable so clicks don't reach the views underneath.
        super(activity);
        setBackgroundColor(activity.getColor(R.color.background));
        setClickable(true);
        LinearLayout stack = new LinearLayout(activity);
        stack.setOrientation(LinearLayout.VERTICAL);
        stack.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView title = new TextView(activity);
        title.setText(R.string.error_title);
        title.setTextSize(28f);
        title.setTextColor(activity.getColor(R.color.text_primary));
        title.setLetterSpacing(-0.011f);//tighter-tracked display type
        title.setGravity(Gravity.CENTER);
        stack.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView sub = new TextView(activity);
        sub.setText(R.string.error_message);
        sub.setTextSize(16f);
        sub.setTextColor(activity.getColor(R.color.text_secondary));
        sub.setLetterSpacing(-0.011f);
        sub.setGravity(Gravity.CENTER);
        // The subtitle is capped at 560dp, so long text wraps into several centered lines instead
        // of widening the stack.
        sub.setMaxWidth(AppUtils.dp(activity, 560f));
        // A multiplier of 1.25 with no extra spacing: 16sp text gets lines at 1.25 times their
        // natural height.
        sub.setLineSpacing(0f, 1.25f);
        LinearLayout.LayoutParams subP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        subP.topMargin = AppUtils.dp(activity, 12f);
        stack.addView(sub, subP);
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER);
        String primaryLabel = activity.getString(R.string.retry);
        primaryButton = AppUtils.createButton(activity, primaryLabel, onRetry);
        TextView changeServer = AppUtils.createButton(activity, activity.getString(R.string.error_change_server), onChangeServer);
        TextView exit = AppUtils.createButton(activity, activity.getString(R.string.error_exit), onExit);
        int gap = AppUtils.dp(activity, 12f);
        LinearLayout.LayoutParams p0 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Only the second and third buttons get a start margin, so gaps sit between buttons and
        // never before the first. The row is three button widths plus 24dp.
        p0.setMarginStart(0);
        row.addView(primaryButton, p0);
        LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p1.setMarginStart(gap);//12dp gap between the buttons
        row.addView(changeServer, p1);
        LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p2.setMarginStart(gap);//second 12dp gap
        row.addView(exit, p2);
        LinearLayout.LayoutParams rowP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A 32dp margin separates the button row from the subtitle.
        rowP.topMargin = AppUtils.dp(activity, 32f);
        stack.addView(row, rowP);
        // The stack wraps its content and is centered both ways in the full-screen frame.
        addView(stack, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }
}
