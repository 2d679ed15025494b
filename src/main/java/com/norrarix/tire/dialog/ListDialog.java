/*
 * Shows text choices in an AlertDialog and reports the tapped position. The caller's requestCode
 * is passed back with it, so one listener can serve several lists.
 */
package com.norrarix.tire.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * A titled list of choices. A tap closes the list and calls
 * onItemSelected(requestCode, index of the item).
 */
public class ListDialog {

    public interface ItemSelectListener {
        void onItemSelected(int requestCode, int which);
    }

    /**
     * The dialog stays cancelable, so Back or a tap outside closes it without calling the
     * listener. which is the 0-based index into items.
     */
    public static void showList(String title, String[] items, final int requestCode,
                                Activity activity, final ItemSelectListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onItemSelected(requestCode, which);
                    }
                })
                .show();
    }

    /**
     * title must be a string resource id and items a string-array resource id.
     */
    public static void showResourceList(int title, int items, int requestCode,
                                        Activity activity, ItemSelectListener listener) {
        showList(activity.getString(title), activity.getResources().getStringArray(items),
                requestCode, activity, listener);
    }
}
