/*
 * Builds an update prompt entirely in code, with no layout file: a title, a body naming the
 * version, optional scrollable release notes, a progress section that starts hidden, and two
 * buttons. The constructor reads the colour palette once, and onCreate arranges the views
 * vertically and sizes the window. The forced flag switches the body to failure wording and the
 * install label to retry. Both buttons report to UpdateClickListener, each with its own index, and
 * cancelling goes to DownloadCancelListener. The status, progress and button views are kept in
 * fields so they can be changed after onCreate.
 */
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
    /**
     * When true, the body uses update_failed_body and the second button reads retry instead of
     * install.
     */
    public final boolean forced;
    /**
     * onStart checks this and only moves focus to the install button when it is false.
     */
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
    /**
     * The colour fields are resolved from resources once in the constructor and are reused by
     * onCreate and makeButton.
     */
    public final int bg;
    public final int accent;
    public final int accentPressed;
    public final int textPrimary;
    public final int textSecondary;
    public final int textHint;
    public final int surface;
    public final int border;

    /**
     * Context.getColor needs API 23 or later, and each colour is resolved against the activity's
     * theme and configuration.
     */
    public UpdateDialog(Activity activity, String version, String notes, boolean forced, UpdateCallback callback) {
        super(activity);
        this.version = version;
        this.notes = notes;
        this.forced = forced;
        this.callback = callback;
        this.bg = getContext().getColor(R.color.background);
        this.accent = getContext().getColor(R.color.accent_blue);
        this.accentPressed = getContext().getColor(R.color.accent_blue_pressed);
        this.textPrimary = getContext().getColor(R.color.text_primary);
        this.textSecondary = getContext().getColor(R.color.text_secondary);
        this.textHint = getContext().getColor(R.color.text_hint);
        this.surface = getContext().getColor(R.color.surface);
        this.border = getContext().getColor(R.color.border);
    }

    /**
     * Builds the whole view tree, so every view field is null before this runs, and the notes
     * fields stay null when the notes are blank.
     */
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // It must be requested before setContentView or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Outside touches never close the dialog. Back still cancels it through
        // DownloadCancelListener.
        setCanceledOnTouchOutside(false);
        final LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dpToPx(28), dpToPx(24), dpToPx(28), dpToPx(22));
        TextView title = new TextView(getContext());
        title.setText(R.string.update_title);
        title.setTextColor(this.textPrimary);
        title.setTextSize(22.0f);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        title.setLetterSpacing(-0.011f);
        root.addView(title, paramsWithTopMargin(0));
        TextView bodyText = new TextView(getContext());
        this.body = bodyText;
        // The version string fills the format argument of whichever body string forced selects.
        bodyText.setText(getContext().getString(this.forced ? R.string.update_failed_body : R.string.update_body, this.version));
        this.body.setTextColor(this.textPrimary);
        this.body.setTextSize(15.0f);
        root.addView(this.body, paramsWithTopMargin(10));
        // With blank notes, no label or scroll view is added, and releaseNotesLabel and
        // releaseNotesScroll keep their null value.
        if (!kotlin.text.StringsKt.isBlank(this.notes)) {
            TextView notesLabel = new TextView(getContext());
            notesLabel.setText(R.string.update_whats_new);
            notesLabel.setTextColor(this.textHint);
            notesLabel.setTextSize(12.0f);
            notesLabel.setLetterSpacing(0.08f);
            notesLabel.setAllCaps(true);
            notesLabel.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            this.releaseNotesLabel = notesLabel;
            root.addView(notesLabel, paramsWithTopMargin(18));
            TextView notesText = new TextView(getContext());
            notesText.setText(this.notes);
            notesText.setTextColor(this.textSecondary);
            notesText.setTextSize(14.0f);
            // Adds 3dp of extra spacing, unrounded, between lines and keeps the multiplier at 1.
            notesText.setLineSpacing(dpToPixels(3), 1.0f);
            ScrollView scrollView = new ScrollView(getContext());
            scrollView.setVerticalScrollBarEnabled(true);
            scrollView.setFocusable(false);
            scrollView.setPadding(dpToPx(8), dpToPx(6), dpToPx(8), dpToPx(6));
            // The 8dp-radius outline with a 1dp accent stroke is given to FocusBackgroundListener
            // rather than set as the background here.
            final GradientDrawable roundedBackground = new GradientDrawable();
            roundedBackground.setCornerRadius(dpToPixels(8));
            roundedBackground.setStroke(dpToPx(1), this.accent);
            scrollView.setOnFocusChangeListener(new FocusBackgroundListener(roundedBackground));
            scrollView.addView(notesText);
            this.releaseNotesScroll = scrollView;
            root.addView(scrollView, paramsWithTopMargin(8));
            // Caps the release notes area at 168dp once laid out.
            final int maxNotesHeight = dpToPx(168);
            scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new HeightClampListener(scrollView, maxNotesHeight));
        }
        LinearLayout progressGroup = new LinearLayout(getContext());
        this.progressGroup = progressGroup;
        progressGroup.setOrientation(LinearLayout.VERTICAL);
        // The group takes no space until it is shown.
        this.progressGroup.setVisibility(View.GONE);
        LinearLayout statusRow = new LinearLayout(getContext());
        statusRow.setOrientation(LinearLayout.HORIZONTAL);
        TextView statusText = new TextView(getContext());
        this.statusText = statusText;
        statusText.setText(R.string.update_downloading);
        this.statusText.setTextColor(this.textSecondary);
        this.statusText.setTextSize(14.0f);
        // A width of 0 with weight 1 makes the status text take all the width left after the
        // percent view.
        statusRow.addView(this.statusText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        TextView percentText = new TextView(getContext());
        this.percentText = percentText;
        percentText.setTextColor(this.textHint);
        this.percentText.setTextSize(14.0f);
        this.percentText.setGravity(Gravity.END);
        // The 52dp minimum keeps the percent column from changing width as its digits change.
        this.percentText.setMinWidth(dpToPx(52));
        statusRow.addView(this.percentText);
        this.progressGroup.addView(statusRow, paramsWithTopMargin(0));
        // The horizontal style attribute gives a bar rather than a spinner, and it starts
        // indeterminate until progress is known.
        ProgressBar progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
        this.progressBar = progressBar;
        progressBar.setIndeterminate(true);
        // A max of 100 lets progress values be used directly as percentages.
        this.progressBar.setMax(100);
        // Clearing the minimum height lets the 5dp height in barParams take effect.
        this.progressBar.setMinimumHeight(0);
        this.progressBar.setProgressTintList(ColorStateList.valueOf(this.accent));
        this.progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(this.border));
        this.progressBar.setIndeterminateTintList(ColorStateList.valueOf(this.accent));
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(5));
        barParams.topMargin = dpToPx(10);
        this.progressGroup.addView(this.progressBar, barParams);
        root.addView(this.progressGroup, paramsWithTopMargin(18));
        LinearLayout buttonRow = new LinearLayout(getContext());
        this.buttonRow = buttonRow;
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        this.buttonRow.setGravity(Gravity.END);
        TextView laterButton = makeButton(R.string.update_later);
        // Index 0 marks the later button and index 1 marks the install button for the shared
        // listener.
        laterButton.setOnClickListener(new UpdateClickListener(this, 0));
        this.buttonRow.addView(laterButton);
        TextView installButton = makeButton(this.forced ? R.string.retry : R.string.update_install);
        this.installButton = installButton;
        installButton.setOnClickListener(new UpdateClickListener(this, 1));
        LinearLayout.LayoutParams installParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        installParams.setMarginStart(dpToPx(12));
        this.buttonRow.addView(this.installButton, installParams);
        root.addView(this.buttonRow, paramsWithTopMargin(24));
        // Content is set only after requestWindowFeature, which the platform requires.
        setContentView(root);
        Window window = getWindow();
        // getWindow can return null, so the rounded 14dp background and the layout are applied
        // only when a window exists.
        if (window != null) {
            GradientDrawable windowBackground = new GradientDrawable();
            windowBackground.setColor(this.bg);
            windowBackground.setCornerRadius(dpToPixels(14));
            windowBackground.setStroke(dpToPx(1), this.border);
            window.setBackgroundDrawable(windowBackground);
        }
        // Dialog width: 46% of the screen width, clamped to 420..560dp.
        int width = Math.min(Math.max(kotlin.math.MathKt.roundToInt(((float) getContext().getResources().getDisplayMetrics().widthPixels) * 0.46f), dpToPx(420)), dpToPx(560));
        if (window != null) {
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Cancelling, for example with Back, goes to DownloadCancelListener and not to the later
        // button's handler.
        setOnCancelListener(new DownloadCancelListener(this));
    }

    /**
     * Returns a drawable with an 8dp corner radius, a fill colour and no stroke, used for each
     * state of a button's background.
     */
    public static final GradientDrawable roundedBackground(UpdateDialog dialog, int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(dialog.dpToPixels(8));
        drawable.setColor(color);
        return drawable;
    }

    /**
     * Returns unrounded float pixels for APIs such as corner radius and line spacing, while dpToPx
     * rounds for integer sizes.
     */
    public final float dpToPixels(int dp) {
        return ((float) dp) * getContext().getResources().getDisplayMetrics().density;
    }

    /**
     * Dismisses only while the dialog is showing, and logs any RuntimeException from dismiss, such
     * as when its window is already detached, instead of rethrowing it.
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

    @Override
    public final void onStart() {
        super.onStart();
        if (!this.installing) {
            this.installButton.requestFocus();
        }
    }

    /**
     * Rounds dp times density to the nearest pixel: at density 1.5, 28dp gives 42px and 5dp gives
     * 7.5, which rounds to 8px.
     */
    public final int dpToPx(int dp) {
        return kotlin.math.MathKt.roundToInt(((float) dp) * getContext().getResources().getDisplayMetrics().density);
    }

    /**
     * Builds a focusable, clickable text button at least 132dp wide. Its background and text
     * colours change with pressed and focused state, and it is not added to any parent.
     */
    public final TextView makeButton(int labelId) {
        TextView button = new TextView(getContext());
        button.setText(labelId);
        button.setTextSize(15.0f);
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        button.setAllCaps(false);
        button.setFocusable(true);
        button.setClickable(true);
        button.setGravity(Gravity.CENTER);
        button.setMinWidth(dpToPx(132));
        button.setPadding(dpToPx(20), dpToPx(11), dpToPx(20), dpToPx(11));
        StateListDrawable background = new StateListDrawable();
        // StateListDrawable uses the first state that matches, so pressed must come before
        // focused, and the empty state array, which always matches, must come last.
        background.addState(new int[]{android.R.attr.state_pressed}, roundedBackground(this, this.accentPressed));
        background.addState(new int[]{android.R.attr.state_focused}, roundedBackground(this, this.accent));
        background.addState(new int[0], roundedBackground(this, this.surface));
        button.setBackground(background);
        // Pressed and focused buttons sit on accent fills, so their text switches to the
        // background colour, and other states use textPrimary on the surface colour.
        button.setTextColor(new ColorStateList(new int[][]{new int[]{android.R.attr.state_pressed}, new int[]{android.R.attr.state_focused}, new int[0]}, new int[]{this.bg, this.bg, this.textPrimary}));
        return button;
    }

    /**
     * Returns full-width, wrap-content parameters with the top margin converted from dp, and every
     * call makes a new object.
     */
    public final LinearLayout.LayoutParams paramsWithTopMargin(int topMarginDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dpToPx(topMarginDp);
        return params;
    }
}
