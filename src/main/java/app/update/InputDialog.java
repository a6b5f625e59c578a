/*
 * Collects one line of URI-style text in a dialog whose views are all built in code inside
 * onCreate. The layout is a padded vertical stack: a heading, the edit field, then a right-aligned
 * row holding the two buttons. One ActionHandler, built around the dialog and the field, is the
 * only submit path. The Done key and the OK button both run it, so the two ways of confirming
 * cannot behave differently. After setting the content, onCreate sizes the window and installs a
 * show listener that focuses the field.
 */
package app.update;

import callbacks.IndexedAction;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.bridge.NativeCallbacks;

import com.mimelin.playarr.tv.MainActivity;
import com.mimelin.playarr.tv.R;

import actions.ActionHandler;
import helpers.AppUtils;

/** Single-field input dialog: a title, a bordered field prefilled with the initial text
 *  (selection at its end) and two buttons. The keyboard's Done action runs the same
 *  action as the second button. */
public final class InputDialog extends Dialog {
    public final NativeCallbacks callback;
    public final String initialText;//prefilled text; selection lands at its end

    public InputDialog(MainActivity context, String initialText, NativeCallbacks callback) {
        super(context);
        this.initialText = initialText;
        this.callback = callback;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Window features must be requested before any content is set, so this call comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int pad = AppUtils.dp(this.getContext(), 24f);
        LinearLayout root = new LinearLayout(this.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackground(AppUtils.dialogBackground(root.getContext()));
        root.setPadding(pad, pad, pad, pad);
        TextView heading = new TextView(this.getContext());
        heading.setText(R.string.server_dialog_title);
        heading.setTextSize(20.0f);
        heading.setTextColor(heading.getContext().getColor(R.color.text_primary));
        heading.setLetterSpacing(-0.011f);//display tracking
        LinearLayout.LayoutParams headingParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The heading is the first child, so the root's 24-unit padding alone spaces it from the
        // top edge.
        headingParams.topMargin = 0;
        root.addView(heading, headingParams);
        EditText field = new EditText(this.getContext());
        field.setText(initialText);
        // Places the cursor after the prefilled text, so typing appends to it. With empty text the
        // length is 0 and the cursor sits at the start.
        field.setSelection(field.getText().length());
        field.setSingleLine(true);
        // The URI variation asks the keyboard for a layout suited to addresses while keeping plain
        // text input.
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        // Single-line mode together with the Done action makes the enter key raise IME_ACTION_DONE
        // instead of inserting a newline, which is the id ImeSubmitListener checks for.
        field.setImeOptions(EditorInfo.IME_ACTION_DONE);
        field.setTextSize(16.0f);
        field.setTextColor(field.getContext().getColor(R.color.text_primary));
        field.setHintTextColor(field.getContext().getColor(R.color.text_hint));
        Context context = field.getContext();
        float radius = AppUtils.dp(context, 8f);
        // The two backgrounds share radius and fill and differ only in stroke: 2 units in accent
        // blue when focused, 1 unit in the border color otherwise.
        GradientDrawable focusedBg = new GradientDrawable();
        focusedBg.setCornerRadius(radius);
        focusedBg.setColor(context.getColor(R.color.surface));
        focusedBg.setStroke(AppUtils.dp(context, 2f), context.getColor(R.color.accent_blue));
        GradientDrawable normalBg = new GradientDrawable();
        normalBg.setCornerRadius(radius);
        normalBg.setColor(context.getColor(R.color.surface));
        normalBg.setStroke(AppUtils.dp(context, 1f), context.getColor(R.color.border));
        StateListDrawable selector = new StateListDrawable();
        selector.addState(new int[]{android.R.attr.state_focused}, focusedBg);
        // StateListDrawable uses the first entry that matches, and an empty state set matches
        // every state. This catch-all must therefore be added last, or the focused look would
        // never appear.
        selector.addState(new int[]{}, normalBg);
        field.setBackground(selector);
        int hPad = AppUtils.dp(context, 14f);
        int vPad = AppUtils.dp(context, 12f);
        // Applied after setBackground, which can change a view's padding, so these 14 horizontal
        // and 12 vertical values are the ones that remain.
        field.setPadding(hPad, vPad, hPad, vPad);
        LinearLayout.LayoutParams fieldParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        fieldParams.topMargin = AppUtils.dp(this.getContext(), 20f);
        root.addView(field, fieldParams);
        // Built once and shared by the keyboard listener and the OK button, so both submit with
        // the same dialog and field.
        ActionHandler submit = new ActionHandler(this, field, 4);
        field.setOnEditorActionListener(new ImeSubmitListener(submit));
        LinearLayout buttons = new LinearLayout(this.getContext());
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.END);
        // Cancel wraps the dialog itself, while OK wraps the shared submit handler.
        TextView cancel = AppUtils.createButton(this.getContext(), this.getContext().getString(R.string.cancel), new IndexedAction(16, this));
        TextView ok = AppUtils.createButton(this.getContext(), this.getContext().getString(R.string.ok), new IndexedAction(17, submit));
        buttons.addView(cancel);
        // Only OK gets a start margin, so the 12-unit gap appears only between the buttons. With
        // END gravity the pair sits at the right, Cancel first.
        LinearLayout.LayoutParams okParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        okParams.setMarginStart(AppUtils.dp(this.getContext(), 12f));
        buttons.addView(ok, okParams);
        LinearLayout.LayoutParams buttonsParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonsParams.topMargin = AppUtils.dp(this.getContext(), 20f);
        root.addView(buttons, buttonsParams);
        setContentView(root);
        Window window = getWindow();
        // getWindow can return null, so the window tweaks are guarded.
        if (window != null) {
            // A transparent window background leaves the root's own background as the only visible
            // frame.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(AppUtils.dp(this.getContext(), 520.0f), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Mode 1 takes the EditText path of FocusOnShowListener. Focusing on show lets the dialog
        // open with the field ready for input and drawn with the focused stroke.
        setOnShowListener(new FocusOnShowListener(field, 1));
    }
}
