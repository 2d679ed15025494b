/*
 * Builds and immediately shows two-button confirmation dialogs. All three public forms pick a
 * context and button labels, then delegate to the private show. Every dialog therefore has the
 * same non-cancelable layout: title, message, a positive button and a negative button.
 */
package com.norrarix.tire.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.norrarix.tire.R;
import com.norrarix.tire.utils.Application;

/**
 * Two-button confirmations: positive btn_ok and negative btn_cancel unless other labels are
 * given. The forms without a Context build on Application.getContext(), the current Activity.
 * Not cancelable, so one of the two listeners always runs (a null listener just closes).
 */
public class AlertHelper {

    public static void showAlertDefault(Context context, int title, int message,
                                        DialogInterface.OnClickListener positive,
                                        DialogInterface.OnClickListener negative) {
        show(context, context.getString(title), context.getString(message),
                R.string.btn_ok, R.string.btn_cancel, positive, negative);
    }

    public static void showAlertTextDefault(String title, String message,
                                            DialogInterface.OnClickListener positive,
                                            DialogInterface.OnClickListener negative) {
        // Application.getContext() must hold an Activity at this moment. A dialog needs a window
        // token, so an application context makes show() throw WindowManager.BadTokenException.
        show(Application.getContext(), title, message, R.string.btn_ok, R.string.btn_cancel,
                positive, negative);
    }

    /**
     * positiveLabel and negativeLabel are string resource ids that replace btn_ok and btn_cancel
     * on the two buttons.
     */
    public static void showAlertText(String title, String message, int positiveLabel,
                                     int negativeLabel,
                                     DialogInterface.OnClickListener positive,
                                     DialogInterface.OnClickListener negative) {
        show(Application.getContext(), title, message, positiveLabel, negativeLabel,
                positive, negative);
    }

    /**
     * The positive listener runs for the first label and the negative listener for the second;
     * either tap also dismisses the dialog.
     */
    private static void show(Context context, String title, String message, int positiveLabel,
                             int negativeLabel, DialogInterface.OnClickListener positive,
                             DialogInterface.OnClickListener negative) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positiveLabel, positive)
                .setNegativeButton(negativeLabel, negative)
                .show();
    }
}
