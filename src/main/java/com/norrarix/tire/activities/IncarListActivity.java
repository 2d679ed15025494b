/*
 * Shows the list of cars stored in the Data Layer item at path "/incar" and opens IncarActivity
 * for the tapped car. A loading spinner shows until the client connects. onConnected then
 * registers for data changes and fetches the list, and any later change to "/incar" fetches it
 * again. Each entry is an "airpair:name:status" string that is split into three parallel lists for
 * IncarAdapter. Once the lists are filled, the screen switches to the list layout with a new
 * adapter.
 */
package com.norrarix.tire.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.wearable.activity.WearableActivity;
import android.support.wearable.view.WearableListView;
import android.util.Log;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.norrarix.tire.GetData;
import com.norrarix.tire.GetDataCallback;
import com.norrarix.tire.IncarAdapter;
import com.norrarix.tire.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.Wearable;

import java.util.ArrayList;

public class IncarListActivity extends WearableActivity implements
        DataApi.DataListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private GoogleApiClient apiClient;
    private WearableListView incarListView;
    /**
     * Parallel lists, one index per car, created once and refilled in place; each adapter holds
     * these same instances.
     */
    private ArrayList<String> incarAirpair, incarName;
    private ArrayList<Integer> incarStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);

        incarAirpair = new ArrayList<>();
        incarName = new ArrayList<>();
        incarStatus = new ArrayList<>();
        apiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        ImageView loadingImageView = (ImageView)findViewById(R.id.loading_image_view);
        loadingImageView.startAnimation(
                AnimationUtils.loadAnimation(this, R.anim.infinite_rotate)
        );
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Connecting on every resume means onConnected, and with it a fresh list fetch, runs each
        // time the activity returns to the foreground.
        apiClient.connect();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Wearable.DataApi.removeListener(apiClient, this);
        apiClient.disconnect();
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.wtf("wear", "api client connected!");
        Wearable.DataApi.addListener(apiClient, this);
        getIncarList();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        Log.wtf("wear", "onDataChanged");
        for (DataEvent event : dataEvents) {
            // Only TYPE_CHANGED events for the exact path "/incar" trigger a refetch; deletions
            // and other paths are ignored.
            if (event.getType() == DataEvent.TYPE_CHANGED) {
                if ((event.getDataItem().getUri().getPath()).equals("/incar")) {
                    Log.wtf("wear", "incar list changed.");
                    getIncarList();
                }
            }
        }
        dataEvents.close();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Reads key "/incar" at path "/incar" and expects a list of strings. A null result, meaning no
     * item, leaves the current screen as it is, and a disconnected client makes the call do
     * nothing.
     */
    private void getIncarList() {
        Log.wtf("wear", "get incar list");
        if(apiClient.isConnected()) {
            Log.wtf("wear", "api client is connected");
            GetData getData = new GetData(new GetDataCallback() {
                @Override
                public void onSuccess(Object data) {
                    if (data != null) {
                        final ArrayList<String> incarList = (ArrayList<String>) data;
                        // The lists and the screen swap are posted because this callback runs on
                        // the GetData worker thread, and the bound adapter reads the lists on the
                        // UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Clearing first makes each fetch replace the lists rather than
                                // append to them.
                                incarAirpair.clear();
                                incarName.clear();
                                incarStatus.clear();
                                for (String carString : incarList) {
                                    // Example: "abc:Car:3" gives airpair "abc", name "Car" and
                                    // status 3; an entry with fewer than three fields fails when
                                    // carData is indexed.
                                    String[] carData = carString.split(":");
                                    incarAirpair.add(carData[0]);
                                    incarName.add(carData[1]);
                                    incarStatus.add(Integer.parseInt(carData[2]));
                                }
                                getIncarListDone();
                            }
                        });
                    }
                }

                @Override
                public void onFailed(Status status) {
                    Log.wtf("wear", "Error " + status.getStatusCode() + ": " + status.getStatusMessage());
                }
            }, apiClient);
            getData.execute("/incar", "/incar");
        }
    }

    /**
     * Runs on every refresh, so each time it resets the content view and builds a new list view,
     * adapter and click listener.
     */
    private void getIncarListDone() {
        setContentView(R.layout.activity_incar_list);
        incarListView = (WearableListView)findViewById(R.id.incar_list);
        incarListView.setAdapter(new IncarAdapter(this, incarAirpair, incarName, incarStatus));
        incarListView.setClickListener(new WearableListView.ClickListener() {
            @Override
            public void onClick(WearableListView.ViewHolder viewHolder) {
                Intent incarIntent = new Intent(IncarListActivity.this,
                        IncarActivity.class);
                // The row tag set by IncarAdapter is the car's airpair, which IncarActivity reads
                // back from the "airpair" extra.
                incarIntent.putExtra("airpair", (String)viewHolder.itemView.getTag());
                startActivity(incarIntent);
            }

            @Override
            public void onTopEmptyRegionClick() {

            }
        });
    }
}
