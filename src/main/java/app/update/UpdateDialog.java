package app.update;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import actions.UpdateCallback;

import com.mimelin.playarr.tv.R;

public final class UpdateDialog extends Dialog {
    public final UpdateCallback callback;
    public final String version;
    public final String notes;
    public final boolean forced;
    public boolean installing;
    public TextView statusText;
    public TextView body;
    public TextView releaseNotesLabel;
    public ScrollView releaseNotesScroll;
    public ProgressBar progressBar;
    public TextView percentText;
    public LinearLayout buttonRow;
    public TextView installButton;
    public LinearLayout progressGroup;
    public final int bg;
    public final int surface;
    public final int border;
    public final int accent;
    public final int accentPressed;
    public final int textPrimary;
    public final int textSecondary;
    public final int textMuted;

    /**
     * Colors are resolved once, from the activity's theme at construction, so later theme changes
     * don't reach an open dialog. Context.getColor needs API 23 or newer.
     */
    public UpdateDialog(Activity activity, String version, String notes, boolean forced, UpdateCallback callback) {
        super(activity);
        this.version = version;
        this.notes = notes;
        this.forced = forced;
        this.callback = callback;
        this.bg = getContext().getColor(R.color.background);
        this.surface = getContext().getColor(R.color.accent_blue);
        this.border = getContext().getColor(R.color.accent_blue_pressed);
        this.accent = getContext().getColor(R.color.text_primary);
        this.accentPressed = getContext().getColor(R.color.text_secondary);
        this.textPrimary = getContext().getColor(R.color.text_hint);
        this.textSecondary = getContext().getColor(R.color.surface);
        this.textMuted = getContext().getColor(R.color.border);
    }

    /**
     * Builds the whole layout in code: title, body, optional release notes, a hidden progress
     * group, and the button row.
     */
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // It must be requested before setContentView or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Outside touches never close the dialog. Back still cancels it through
        // UpdateCancelListener.
        setCanceledOnTouchOutside(false);
        final LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(dpToPx(28), dpToPx(24), dpToPx(28), dpToPx(22));
        TextView textView = new TextView(getContext());
        textView.setText(R.string.update_title);
        textView.setTextColor(this.accent);
        textView.setTextSize(22.0f);
        textView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        textView.setLetterSpacing(-0.011f);
        linearLayout.addView(textView, paramsWithTopMargin(0));
        TextView textView2 = new TextView(getContext());
        this.body = textView2;
        textView2.setText(getContext().getString(this.forced ? R.string.update_failed_body : R.string.update_body, new Object[]{this.version}));
        this.body.setTextColor(this.accent);
        this.body.setTextSize(15.0f);
        linearLayout.addView(this.body, paramsWithTopMargin(10));
        // The notes label and scroll area are added only when this check is false. Otherwise
        // releaseNotesLabel and releaseNotesScroll stay null, so callers must null-check them.
        if (!kotlin.text.StringsKt.isBlank(this.notes)) {
            TextView textView3 = new TextView(getContext());
            textView3.setText(R.string.update_whats_new);
            textView3.setTextColor(this.textPrimary);
            textView3.setTextSize(12.0f);
            textView3.setLetterSpacing(0.08f);
            textView3.setAllCaps(true);
            textView3.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            this.releaseNotesLabel = textView3;
            linearLayout.addView(textView3, paramsWithTopMargin(18));
            TextView textView4 = new TextView(getContext());
            textView4.setText(this.notes);
            textView4.setTextColor(this.accentPressed);
            textView4.setTextSize(14.0f);
            textView4.setLineSpacing((float) dpToPixels(3), 1.0f);
            ScrollView scrollView = new ScrollView(getContext());
            scrollView.setVerticalScrollBarEnabled(true);
            scrollView.setFocusable(false);
            scrollView.setPadding(dpToPx(8), dpToPx(6), dpToPx(8), dpToPx(6));
            final GradientDrawable roundedBackground = new GradientDrawable();
            roundedBackground.setCornerRadius(dpToPixels(8));
            roundedBackground.setStroke(dpToPx(1), this.surface);
            scrollView.setOnFocusChangeListener(new FocusBackgroundListener(roundedBackground));
            scrollView.addView(textView4);
            this.releaseNotesScroll = scrollView;
            linearLayout.addView(scrollView, paramsWithTopMargin(8));
            // Caps the release notes area at 168dp once laid out.
            final int dpToPx = dpToPx(168);
            scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new HeightClampListener(scrollView, dpToPx));
        }
        LinearLayout linearLayout2 = new LinearLayout(getContext());
        this.progressGroup = linearLayout2;
        linearLayout2.setOrientation(LinearLayout.VERTICAL);
        // The group takes no space until it is shown.
        this.progressGroup.setVisibility(View.GONE);
        LinearLayout linearLayout3 = new LinearLayout(getContext());
        linearLayout3.setOrientation(LinearLayout.HORIZONTAL);
        TextView textView5 = new TextView(getContext());
        this.statusText = textView5;
        textView5.setText(R.string.update_downloading);
        this.statusText.setTextColor(this.accentPressed);
        this.statusText.setTextSize(14.0f);
        // Width 0 with weight 1 gives the status text all space the percentage leaves over.
        linearLayout3.addView(this.statusText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        TextView textView6 = new TextView(getContext());
        this.percentText = textView6;
        textView6.setTextColor(this.textPrimary);
        this.percentText.setTextSize(14.0f);
        this.percentText.setGravity(Gravity.END);
        // A 52dp floor keeps the status text's width steady as the percentage text changes length.
        this.percentText.setMinWidth(dpToPx(52));
        linearLayout3.addView(this.percentText);
        this.progressGroup.addView(linearLayout3, paramsWithTopMargin(0));
        ProgressBar progressBar2 = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
        this.progressBar = progressBar2;
        // Starts indeterminate with a 0..100 range, so any determinate progress set later is read
        // against 100.
        progressBar2.setIndeterminate(true);
        this.progressBar.setMax(100);
        this.progressBar.setMinimumHeight(0);
        this.progressBar.setProgressTintList(ColorStateList.valueOf(this.surface));
        this.progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(this.textMuted));
        this.progressBar.setIndeterminateTintList(ColorStateList.valueOf(this.surface));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(5));
        layoutParams.topMargin = dpToPx(10);
        this.progressGroup.addView(this.progressBar, layoutParams);
        linearLayout.addView(this.progressGroup, paramsWithTopMargin(18));
        LinearLayout linearLayout4 = new LinearLayout(getContext());
        this.buttonRow = linearLayout4;
        linearLayout4.setOrientation(LinearLayout.HORIZONTAL);
        this.buttonRow.setGravity(Gravity.END);
        // Listener index 0 goes to this left button and 1 to the install button. Swapping the
        // indexes swaps their actions.
        TextView makeButton = makeButton(R.string.update_later);
        makeButton.setOnClickListener(new UpdateClickListener(this, 0));
        this.buttonRow.addView(makeButton);
        TextView makeButton2 = makeButton(this.forced ? R.string.retry : R.string.update_install);
        this.installButton = makeButton2;
        makeButton2.setOnClickListener(new UpdateClickListener(this, 1));
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams2.setMarginStart(dpToPx(12));
        this.buttonRow.addView(this.installButton, layoutParams2);
        linearLayout.addView(this.buttonRow, paramsWithTopMargin(24));
        setContentView(linearLayout);
        Window window = getWindow();
        if (window != null) {
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setColor(this.bg);
            gradientDrawable.setCornerRadius(dpToPixels(14));
            gradientDrawable.setStroke(dpToPx(1), this.textMuted);
            window.setBackgroundDrawable(gradientDrawable);
        }
        // Dialog width: 46% of the screen width, clamped to 420..560dp.
        int min = Math.min(Math.max(kotlin.math.MathKt.roundToInt(((float) getContext().getResources().getDisplayMetrics().widthPixels) * 0.46f), dpToPx(420)), dpToPx(560));
        // For example, a 1920px screen at density 1 gives about 883px, above the 560px cap, so the
        // width is 560px. Because max is applied before min, narrow screens still get at least
        // 420dp.
        Window window2 = getWindow();
        if (window2 != null) {
            window2.setLayout(min, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Set last, after the layout exists, so a cancel never reaches a half-built dialog.
        setOnCancelListener(new DownloadCancelListener(this));
    }

    /**
     * Fill-only drawable with an 8dp corner radius. Every button state gets a fresh instance.
     */
    public static final GradientDrawable roundedBackground(UpdateDialog updateDialog, int i) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadius(updateDialog.dpToPixels(8));
        gradientDrawable.setColor(i);
        return gradientDrawable;
    }

    /**
     * Float version for radii and spacing. At density 2.0, 8dp gives 16.0.
     */
    public final float dpToPixels(int i) {
        return ((float) i) * getContext().getResources().getDisplayMetrics().density;
    }

    /**
     * Dismisses only while showing. A RuntimeException from a window already torn down is logged,
     * not rethrown.
     */
    public final void dismissSafely() {
        if (isShowing()) {
            try {
                dismiss();
            } catch (RuntimeException e) {
                Log.w("PlayarrUpdate", "dialog window already gone", e);
            }
        }
    }

    /**
     * Initial focus goes to the install button unless an install is under way. The button exists
     * because onCreate runs before onStart.
     */
    @Override
    public final void onStart() {
        super.onStart();
        if (!this.installing) {
            this.installButton.requestFocus();
        }
    }

    /**
     * Integer version of dpToPixels, for padding, margins and sizes.
     */
    public final int dpToPx(int i) {
        return kotlin.math.MathKt.roundToInt(((float) i) * getContext().getResources().getDisplayMetrics().density);
    }

    public final TextView makeButton(int i) {
        TextView textView = new TextView(getContext());
        textView.setText(i);
        textView.setTextSize(15.0f);
        textView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        textView.setAllCaps(false);
        textView.setFocusable(true);
        textView.setClickable(true);
        textView.setGravity(Gravity.CENTER);
        textView.setMinWidth(dpToPx(132));
        textView.setPadding(dpToPx(20), dpToPx(11), dpToPx(20), dpToPx(11));
        // StateListDrawable uses the first matching state, so pressed wins over focused. The empty
        // set must stay last as the fallback.
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, roundedBackground(this, this.border));
        stateListDrawable.addState(new int[]{android.R.attr.state_focused}, roundedBackground(this, this.surface));
        stateListDrawable.addState(new int[0], roundedBackground(this, this.textSecondary));
        textView.setBackground(stateListDrawable);
        // Same state order as the background, so pressed and focused both draw bg-colored text.
        textView.setTextColor(new ColorStateList(new int[][]{new int[]{android.R.attr.state_pressed}, new int[]{android.R.attr.state_focused}, new int[0]}, new int[]{this.bg, this.bg, this.accent}));
        return textView;
    }

    /**
     * Full width, wrap-content height, with the margin given in dp.
     */
    public final LinearLayout.LayoutParams paramsWithTopMargin(int i) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = dpToPx(i);
        return layoutParams;
    }
}
