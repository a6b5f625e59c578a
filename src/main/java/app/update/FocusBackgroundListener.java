package app.update;

import android.graphics.drawable.GradientDrawable;
import android.view.View;

/** Shows the given background while the view has focus and no background otherwise. */
public final class FocusBackgroundListener implements View.OnFocusChangeListener {
    public final GradientDrawable focusedBackground;

    public FocusBackgroundListener(GradientDrawable focusedBackground) {
        this.focusedBackground = focusedBackground;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Losing focus clears the background to null. Any background the view had before is not
        // restored.
        view.setBackground(hasFocus ? focusedBackground : null);
    }
}
