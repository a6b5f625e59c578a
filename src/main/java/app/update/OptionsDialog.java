/*
 * Presents a three-entry menu with a version note underneath, building every view in onCreate from
 * the constructor's string and callbacks. Each entry goes through createOption, which wraps its
 * callback in an ActionHandler bound to this dialog. createParams supplies the full-width layout
 * and the vertical gap for each row. The window is made transparent and given a fixed width, so
 * the root layout's background forms the visible panel.
 */
package app.update;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.bridge.NativeBridgeCallback;
import app.bridge.NativeCallbacks;

import actions.ActionHandler;
import functions.OptionAction;
import helpers.AppUtils;

import com.mimelin.playarr.tv.R;

/** Dialog with a title, three option buttons and a note underneath; width-bounded, and
 *  focuses the first option when shown. */
public final class OptionsDialog extends Dialog {
    public final String detail;//formatted into the note below the options
    /**
     * The callbacks for the reload, check-updates and server entries, in that order, as wired in
     * onCreate.
     */
    public final NativeBridgeCallback firstAction; public final NativeCallbacks secondAction; public final NativeBridgeCallback thirdAction;

    public OptionsDialog(Context context, String detail, NativeBridgeCallback firstAction, NativeCallbacks secondAction, NativeBridgeCallback thirdAction) {
        super(context);
        this.detail = detail;
        this.firstAction = firstAction;
        this.secondAction = secondAction;
        this.thirdAction = thirdAction;
    }

    /**
     * Every child spans the full width and wraps its height. topMargin is used as given, so
     * callers pass values already converted by AppUtils.dp, or 0 for the heading.
     */
    public static LinearLayout.LayoutParams createParams(int topMargin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = topMargin;
        return params;
    }

    /** Builds one option: a button with the given label whose click runs the action
     *  through this dialog. */
    public TextView createOption(int labelId, OptionAction action) {
        // Each option gets its own ActionHandler holding this dialog next to the callback, so the
        // click runs through the dialog and not the bare callback.
        TextView option = AppUtils.createButton(this.getContext(), this.getContext().getString(labelId), new ActionHandler(this, action, 3));
        // Puts the label at the start edge, centered vertically, overriding whatever gravity the
        // button was created with.
        option.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        return option;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Requested before setContentView, since window features cannot be changed once content is
        // set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int pad = AppUtils.dp(this.getContext(), 24f);
        LinearLayout root = new LinearLayout(this.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackground(AppUtils.dialogBackground(root.getContext()));
        root.setPadding(pad, pad, pad, pad);
        TextView heading = new TextView(this.getContext());
        heading.setText(R.string.menu_title);
        heading.setTextSize(20.0f);
        heading.setTextColor(heading.getContext().getColor(R.color.text_primary));
        heading.setLetterSpacing(-0.011f);//display tracking
        root.addView(heading, createParams(0));
        TextView reload = createOption(R.string.menu_reload, firstAction);
        // The spacing is 20 after the heading, 8 between options and 16 before the note, which
        // keeps the options grouped.
        root.addView(reload, createParams(AppUtils.dp(this.getContext(), 20f)));
        TextView checkUpdates = createOption(R.string.menu_check_updates, secondAction);
        root.addView(checkUpdates, createParams(AppUtils.dp(this.getContext(), 8f)));
        TextView server = createOption(R.string.menu_server, thirdAction);
        root.addView(server, createParams(AppUtils.dp(this.getContext(), 8f)));
        TextView note = new TextView(this.getContext());
        // detail is substituted into the menu_version format string, so the note shows whatever
        // text the caller passed.
        note.setText(note.getContext().getString(R.string.menu_version, detail));
        note.setTextSize(13.0f);
        note.setTextColor(note.getContext().getColor(R.color.text_hint));
        note.setLetterSpacing(-0.011f);//metadata tracking
        root.addView(note, createParams(AppUtils.dp(this.getContext(), 16f)));
        setContentView(root);
        Window window = getWindow();
        // Guards against a null window, so the transparent background and fixed width are applied
        // only when a window exists.
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The width is fixed at 420dp and the height wraps its content.
            window.setLayout(AppUtils.dp(this.getContext(), 420.0f), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Mode 0 because reload is a plain TextView button.
        setOnShowListener(new FocusOnShowListener(reload, 0));
    }
}
