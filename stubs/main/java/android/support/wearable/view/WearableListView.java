// Stand-in for the Wear support library's WearableListView (com.google.android.support:wearable,
// not served). A vertical scrolling list with one row per adapter position: a tap on a row calls
// the ClickListener with its holder, and rows that implement OnCenterProximityListener are told
// whether they are the row nearest the middle of the list.
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class WearableListView extends ScrollView {
    private final LinearLayout rows;
    private final List<ViewHolder> holders = new ArrayList<>();
    private ClickListener clickListener;
    private int centerPosition = -1;

    public WearableListView(Context context) {
        this(context, null);
    }

    public WearableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** Builds and binds every row at once. */
    public void setAdapter(Adapter adapter) {
        rows.removeAllViews();
        holders.clear();
        centerPosition = -1;
        // Rows are built only here. Unlike RecyclerView's adapter, this stub's Adapter has no
        // change notifications, so later changes to the data show only after setAdapter is called
        // again.
        for (int position = 0; position < adapter.getItemCount(); position++) {
            // The view type is always 0 here, whereas RecyclerView passes the adapter's
            // getItemViewType(position).
            final ViewHolder holder = adapter.onCreateViewHolder(rows, 0);
            adapter.onBindViewHolder(holder, position);
            holder.itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onClick(holder);
                    }
                }
            });
            holders.add(holder);
            rows.addView(holder.itemView);
        }
    }

    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        updateCenterPosition();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        updateCenterPosition();
    }

    /** Tells the rows only when the row nearest the middle changes. */
    private void updateCenterPosition() {
        int middle = getScrollY() + getHeight() / 2 - rows.getTop();
        int nearest = -1, nearestDistance = Integer.MAX_VALUE;
        for (int position = 0; position < holders.size(); position++) {
            View row = holders.get(position).itemView;
            int distance = Math.abs((row.getTop() + row.getBottom()) / 2 - middle);
            if (distance < nearestDistance) {
                nearest = position;
                nearestDistance = distance;
            }
        }
        if (nearest == centerPosition) return;
        centerPosition = nearest;
        for (int position = 0; position < holders.size(); position++) {
            View row = holders.get(position).itemView;
            if (row instanceof OnCenterProximityListener) {
                if (position == centerPosition) {
                    ((OnCenterProximityListener) row).onCenterPosition(true);
                } else {
                    ((OnCenterProximityListener) row).onNonCenterPosition(true);
                }
            }
        }
    }

    public abstract static class Adapter {
        public abstract ViewHolder onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(ViewHolder holder, int position);

        public abstract int getItemCount();
    }

    public static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public interface ClickListener {
        void onClick(ViewHolder viewHolder);

        /** Not called: this list has no empty region above its first row. */
        void onTopEmptyRegionClick();
    }

    public interface OnCenterProximityListener {
        void onCenterPosition(boolean animate);

        void onNonCenterPosition(boolean animate);
    }
}
