package app.update;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

/** Focuses its target view when the dialog shows (shared by the Dialogs in this package).
 *  Mode 0 focuses the target as a TextView; any other mode focuses it as an EditText. */
public final class FocusOnShowListener implements DialogInterface.OnShowListener {
    public final int mode;//0=TextView focus, otherwise EditText focus
    public final TextView target;//the view to focus

    /**
     * The mode must match the target's type. Pass 0 for a plain TextView and non-zero only for an
     * EditText.
     */
    public FocusOnShowListener(TextView target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void onShow(DialogInterface d) {
        switch (mode) {
            case 0 -> target.requestFocus();
            // A non-zero mode casts the target, so a target that is not an EditText throws
            // ClassCastException when the dialog shows.
            default -> ((EditText) target).requestFocus();
        }
    }
}
