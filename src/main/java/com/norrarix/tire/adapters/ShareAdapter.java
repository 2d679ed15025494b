/*
 * Binds Share rows to a list view, one text line per share in the layout's android.R.id.text1
 * view.
 */
package com.norrarix.tire.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norrarix.tire.data.Share;

import java.util.List;

/**
 * One row per share showing the e-mail the car is shared with.
 */
public class ShareAdapter extends ArrayAdapter<Share> {

    public ShareAdapter(Context context, int layoutRes, List<Share> shares) {
        super(context, layoutRes, android.R.id.text1, shares);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The superclass fills text1 with the item's toString(); the next line replaces that text
        // with the share's e-mail.
        View row = super.getView(position, convertView, parent);
        ((TextView) row.findViewById(android.R.id.text1)).setText(getItem(position).email);
        return row;
    }
}
