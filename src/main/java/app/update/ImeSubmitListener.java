/*
 * Bridges a text field's editor-action event to an ActionHandler, so the keyboard's submit key
 * acts like a button press.
 */
package app.update;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import actions.ActionHandler;

/** Runs the wrapped action when the keyboard's Done action fires. */
public final class ImeSubmitListener implements TextView.OnEditorActionListener {
    public final ActionHandler action;

    public ImeSubmitListener(ActionHandler action) {
        this.action = action;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            action.run();
            return true;
        }
        // Other action ids return false, leaving the event unconsumed for the framework's default
        // handling.
        return false;
    }
}
