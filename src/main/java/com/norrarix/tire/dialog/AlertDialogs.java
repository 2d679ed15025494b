/*
 * Shows single-button alert dialogs on an Activity. The resource-id overloads turn title and
 * message into strings, and every short form funnels into the last overload, which builds the
 * dialog and shows it at once.
 */
package com.norrarix.tire.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.norrarix.tire.R;

/**
 * One-button alerts. The OK button calls the listener when one is given; either way the dialog
 * closes on the tap. Not cancelable, so a listener always runs.
 */
public class AlertDialogs {

    public static void showAlertDialog(Activity activity, int title, int message) {
        showAlertDialog(activity, title, message, null);
    }

    public static void showAlertDialog(Activity activity, int title, int message,
                                       DialogInterface.OnClickListener listener) {
        showAlertDialog(activity, activity.getString(title), activity.getString(message), listener);
    }

    public static void showAlertDialog(Activity activity, String title, String message) {
        showAlertDialog(activity, title, message, null);
    }

    /**
     * The dialog is shown immediately, so this must run on the main thread while the activity is
     * still alive.
     */
    public static void showAlertDialog(Activity activity, String title, String message,
                                       DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_ok, listener)
                .show();
    }
}
