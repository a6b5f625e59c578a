package app.update;

import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

/** One-shot layout listener: if the scroll view came out taller than maxHeight, clamps
 *  its height to maxHeight and makes it focusable. No-op when the content already fits. */
public final class HeightClampListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final int maxHeight;
    public final ScrollView scrollView;

    public HeightClampListener(ScrollView scrollView, int maxHeight) {
        this.scrollView = scrollView;
        this.maxHeight = maxHeight;
    }

    @Override
    public void onGlobalLayout() {
        ScrollView scrollView = this.scrollView;
        // The listener removes itself first, so the layout that setLayoutParams triggers does not
        // call it again. It runs once.
        scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        int height = scrollView.getHeight();
        int limit = this.maxHeight;
        // Height equal to the limit counts as fitting and is left unchanged.
        if (height > limit) {
            ViewGroup.LayoutParams params = scrollView.getLayoutParams();
            params.height = limit;
            scrollView.setLayoutParams(params);
            // The view becomes focusable only when clamped, so D-pad focus can reach the scroll
            // area and scroll the overflowing content.
            scrollView.setFocusable(true);
        }
    }
}
