/*
 * Row layout for the car list that reacts to its distance from the list center. The centered row
 * gets full opacity and 20dip text, and every other row drops to half opacity and 16dip text.
 * onFinishInflate caches the picture and name child views that both center callbacks use, so the
 * layout must contain views with ids incar_picture and incar_name.
 */
package com.norrarix.tire;

import android.content.Context;
import android.support.wearable.view.WearableListView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class IncarLinearLayout extends LinearLayout implements WearableListView.OnCenterProximityListener {
    private ImageView incarPicture;
    private TextView incarName;

    public IncarLinearLayout(Context context) {
        super(context);
    }

    public IncarLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IncarLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // Get references to the child views.
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        incarPicture = (ImageView)findViewById(R.id.incar_picture);
        incarName = (TextView)findViewById(R.id.incar_name);
    }

    // WearableListView will call this method when the item reaches the center.
    @Override
    public void onCenterPosition(boolean b) {
        incarPicture.setAlpha(1f);
        incarName.setAlpha(1f);
        // The size is in density-independent units, so the centered enlargement looks the same
        // across screen densities.
        incarName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
    }

    // WearableListView will call this method when the item leaves the center.
    @Override
    public void onNonCenterPosition(boolean b) {
        incarPicture.setAlpha(0.5f);
        incarName.setAlpha(0.5f);
        incarName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
    }
}
