/*
 * Shows a one-button explanation dialog and hands control back through ConfirmListener when OK is
 * tapped.
 */
package com.norrarix.tire.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.norrarix.tire.R;
import com.norrarix.tire.utils.Application;

/**
 * Explains a permission before it is requested. Built on Application.getContext(), the current
 * Activity; OK calls onConfirm, which then asks the system for the permission.
 */
public class PermissionDialog {

    public interface ConfirmListener {
        void onConfirm();
    }

    public static void show(String title, String message, final ConfirmListener listener) {
        // The dialog is cancelable by default, so Back or a tap outside closes it without
        // onConfirm and no permission is requested. The stored context must be an Activity for
        // show() to succeed.
        new AlertDialog.Builder(Application.getContext())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onConfirm();
                    }
                })
                .show();
    }
}
