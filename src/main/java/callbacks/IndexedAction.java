package callbacks;

import android.app.Dialog;

import actions.ActionHandler;
import functions.OptionAction;
import kotlin.Unit;

/** The server dialog's buttons: kind 16 cancels, kind 17 submits through its ActionHandler. */
public final class IndexedAction implements OptionAction {
    public final int kind;
    public final Object target;

    public IndexedAction(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public Object invoke() {
        if (kind == 16) {
            ((Dialog) target).dismiss();
        } else {
            ((ActionHandler) target).run();
        }
        return Unit.INSTANCE;
    }
}
