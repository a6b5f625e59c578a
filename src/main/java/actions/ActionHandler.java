package actions;

import android.app.Dialog;
import android.widget.EditText;

import app.update.InputDialog;
import functions.OptionAction;
import kotlin.Unit;

/** Closes a dialog, then runs its action: kind 3 a menu entry, kind 4 the server field's submit. */
public final class ActionHandler implements OptionAction, Runnable {
    public final Dialog dialog;
    public final Object arg;
    public final int kind;

    public ActionHandler(Dialog dialog, Object arg, int kind) {
        this.dialog = dialog;
        this.arg = arg;
        this.kind = kind;
    }

    @Override
    public void run() {
        dialog.dismiss();
        if (kind == 3) {
            ((OptionAction) arg).invoke();
        } else {
            ((InputDialog) dialog).callback.invoke(((EditText) arg).getText().toString().trim());
        }
    }

    @Override
    public Object invoke() {
        run();
        return Unit.INSTANCE;
    }
}
