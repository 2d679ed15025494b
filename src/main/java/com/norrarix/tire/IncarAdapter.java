/*
 * Feeds a WearableListView from three parallel lists that share one index per car: airpair,
 * display name and status. Each row is inflated from list_item_incar. Binding picks an icon from
 * the status and stores the airpair string as the row's tag, so a click handler can read it back.
 * The item count comes from the airpair list, so the other two lists must be at least as long.
 */
package com.norrarix.tire;

import android.content.Context;
import android.support.wearable.view.WearableListView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class IncarAdapter extends WearableListView.Adapter {
    /**
     * Stored as given rather than copied, so changes the caller makes to these lists show on the
     * next bind.
     */
    ArrayList<String> incarAirpair, incarName;
    ArrayList<Integer> incarStatus;
    LayoutInflater layoutInflater;

    public IncarAdapter(Context context,
                        ArrayList<String> airpair,
                        ArrayList<String> name,
                        ArrayList<Integer> status) {
        this.incarAirpair = airpair;
        this.incarName = name;
        this.incarStatus = status;
        this.layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public WearableListView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new IncarViewHolder(layoutInflater.inflate(R.layout.list_item_incar, null));
    }

    @Override
    public void onBindViewHolder(WearableListView.ViewHolder holder, int position) {
        IncarViewHolder incarViewHolder = (IncarViewHolder)holder;
        int status = incarStatus.get(position);
        ImageView imageView = incarViewHolder.imageView;
        TextView textView = incarViewHolder.textView;

        // Status 3 shows the danger icon and 2 the gray one; every other value, including 0 and 1,
        // shows the ok icon.
        if(status == 3) {
            imageView.setImageResource(R.mipmap.ic_incar_danger);
        } else {
            if(status == 2) {
                imageView.setImageResource(R.mipmap.ic_incar_gray);
            } else {
                imageView.setImageResource(R.mipmap.ic_incar_ok);
            }
        }
        textView.setText(incarName.get(position));
        holder.itemView.setTag(incarAirpair.get(position));
    }

    @Override
    public int getItemCount() {
        return incarAirpair.size();
    }

    public static class IncarViewHolder extends WearableListView.ViewHolder {
        private ImageView imageView;
        private TextView textView;

        public IncarViewHolder(View itemView) {
            super(itemView);
            // find references to the child views
            imageView = (ImageView) itemView.findViewById(R.id.incar_picture);
            textView = (TextView) itemView.findViewById(R.id.incar_name);
        }
    }
}
