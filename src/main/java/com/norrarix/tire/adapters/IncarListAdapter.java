/*
 * Binds Incar rows to a list view: each row shows the car's name in the layout's
 * android.R.id.text1 view, and the row view carries the car's airpair as its tag.
 */
package com.norrarix.tire.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norrarix.tire.data.Incar;

import java.util.List;

/**
 * One row per car showing its name. The row view's tag is the car's airpair, which Main passes
 * on when a row is tapped.
 */
public class IncarListAdapter extends ArrayAdapter<Incar> {

    public IncarListAdapter(Context context, int layoutRes, List<Incar> incars) {
        super(context, layoutRes, android.R.id.text1, incars);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The superclass inflates or reuses the row and fills text1 with the item's toString();
        // the next lines overwrite that text with the name.
        View row = super.getView(position, convertView, parent);
        Incar incar = getItem(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(incar.name);
        // A reused row gets its tag set again here, so the tag always belongs to the car now shown
        // at this position.
        row.setTag(incar.airpair);
        return row;
    }
}
