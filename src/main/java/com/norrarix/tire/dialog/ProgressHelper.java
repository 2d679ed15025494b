/*
 * Keeps one static ProgressDialog, so any screen can open, re-text or close the app's progress
 * indicator without holding a reference to it.
 */
package com.norrarix.tire.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Holds at most one progress dialog for the whole app.
 */
public class ProgressHelper {
    private static ProgressDialog dialog;

    /**
     * Replaces any open progress dialog with a new one showing msgRes.
     */
    public static void show(Context context, int msgRes) {
        // Closing the old dialog first keeps the one-dialog rule, even when the old dialog was
        // built on another context.
        dismiss();
        dialog = new ProgressDialog(context);
        dialog.setMessage(context.getString(msgRes));
        dialog.show();
    }

    /**
     * Re-texts the open dialog; does nothing when none is showing.
     */
    public static void showMessage(int msgRes) {
        if (isShowing()) {
            dialog.setMessage(dialog.getContext().getString(msgRes));
        }
    }

    public static void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            // Clearing the field makes showMessage and isShowing treat the dialog as gone from now
            // on.
            dialog = null;
        }
    }

    public static boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    /**
     * Called when the user backs out of the dialog opened last by show().
     */
    public static void setCancelListener(DialogInterface.OnCancelListener listener) {
        // Applies only to the current dialog. Each show() creates a new dialog with no cancel
        // listener, so this must be called after show().
        dialog.setOnCancelListener(listener);
    }
}
