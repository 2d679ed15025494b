/*
 * Shows one non-cancelable dialog with an HTML message and a positive button that opens the app's
 * store page. The static dialog field holds the current dialog, so each call first dismisses any
 * that is still showing, and the negative button closes it.
 */
package com.norrarix.tire.dialog;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.Html;

import com.norrarix.tire.R;
import com.norrarix.tire.utils.Application;

public class UpdateDialogHelper {
    private static AlertDialog dialog;
    public static void show(String title, String message) {
        // Dismissal errors are printed and ignored so that the new dialog is still shown.
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(Application.getContext())
                .setTitle(title)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_go_store, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Tries the store app's market URI first, and falls back to the web
                            // page when no activity handles it.
                            Application.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.tiremonitor")));
                        } catch (ActivityNotFoundException anfe) {
                            Application.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.tiremonitor")));
                        }
                    }
                }).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        UpdateDialogHelper.dialog.dismiss();
                    }
                });

        // FROM_HTML_MODE_LEGACY belongs to the two-argument fromHtml added in API 24 (N); older
        // devices use the one-argument form.
        builder.setMessage(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY) :
                Html.fromHtml(message));

        dialog = builder.create();
        dialog.show();
    }
}
