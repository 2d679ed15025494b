/*
 * Shows pressure, temperature and battery for the four sensors of one car, whose airpair string
 * arrives in the "airpair" intent extra. A loading spinner shows until the API client connects.
 * onConnected then switches to the sensor layout, fills every slot with a default view, listens
 * for data changes and fetches all four sensors. While the activity is resumed, a self-reposting
 * runnable refreshes the sensors every 5 seconds, and pushed changes for this car are applied as
 * well. Each sensor arrives as a colon-separated record that updateSensorView parses, replacing
 * that slot's layout to match the sensor's status.
 */
package com.norrarix.tire.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.wearable.activity.WearableActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norrarix.tire.GetData;
import com.norrarix.tire.GetDataCallback;
import com.norrarix.tire.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;

public class IncarActivity extends WearableActivity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        DataApi.DataListener {

    private GoogleApiClient apiClient;
    private Handler handler;
    /**
     * Runs getSensors and reposts itself 5 s later, forming a polling loop that only onPause stops
     * by removing its callbacks.
     */
    private Runnable getSensorsRunnable;
    private String airpair;
    private LayoutInflater layoutInflater;
    /**
     * One view per sensor slot, indexed by sensor number minus one; each entry is the view
     * currently inflated for that slot and is replaced whenever a record for it is rendered.
     */
    private View[] sensorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);
        ImageView loadingImageView = (ImageView)findViewById(R.id.loading_image_view);
        loadingImageView.startAnimation(
                AnimationUtils.loadAnimation(this, R.anim.infinite_rotate)
        );
        setAmbientEnabled();
        apiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        handler = new Handler();
        layoutInflater = getLayoutInflater();
        getSensorsRunnable = new Runnable() {
            @Override
            public void run() {
                getSensors();
                handler.postDelayed(getSensorsRunnable, 5000);
            }
        };
        airpair = getIntent().getStringExtra("airpair");
        sensorView = new View[4];
    }

    @Override
    protected void onResume() {
        super.onResume();
        apiClient.connect();
        // The first poll comes 5 s after resuming; the immediate fetch is made by onConnected.
        handler.postDelayed(getSensorsRunnable, 5000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The listener is removed before disconnecting because it was registered on this client in
        // onConnected.
        Wearable.DataApi.removeListener(apiClient, this);
        apiClient.disconnect();
        handler.removeCallbacks(getSensorsRunnable);
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.wtf("wear", "api client connected!");
        // Swapping the layout here drops the loading spinner and provides the view stubs that
        // initializeSensorView inflates first.
        setContentView(R.layout.activity_incar);
        updateSensorViewAllDefault();
        Wearable.DataApi.addListener(apiClient, this);
        getSensors();
    }

    @Override
    public void onDataChanged(final DataEventBuffer dataEvents) {
        if(dataEvents.getStatus().isSuccess()) {
            for (DataEvent event : dataEvents) {
                // Only items whose path contains "/sensor/<airpair>/" are applied. Their "/sensor"
                // value is the record that updateSensorView parses.
                if (event.getDataItem().getUri().getPath().contains("/sensor/" + airpair + "/")) {
                    DataMapItem dMapItem = DataMapItem.fromDataItem(event.getDataItem());
                    final String sensor = (String) dMapItem.getDataMap().get("/sensor");
                    // The update is posted with runOnUiThread so that views are changed on the UI
                    // thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateSensorView(sensor);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Starts one GetData task for each sensor 1 to 4, reading key "/sensor" at path
     * "/sensor/<airpair>/<i>"; each result updates only the slot its record names. Nothing happens
     * while the client is disconnected.
     */
    private void getSensors() {
        Log.wtf("wear", "get sensor list");
        if(apiClient.isConnected()) {
                for(int i = 1; i <= 4; i++) {
                    GetData getData = new GetData(new GetDataCallback() {
                        @Override
                        public void onSuccess(Object data) {
                            // A missing item arrives as null and leaves the slot unchanged.
                            if (data != null) {
                                final String sensor = (String) data;
                                Log.d("wear", sensor);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateSensorView(sensor);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onFailed(Status status) {
                            Log.wtf("wear", "Error " + status.getStatusCode() + ": " + status.getStatusMessage());
                        }
                    }, apiClient);
                    getData.execute("/sensor/" + airpair + "/" + i, "/sensor");
                }
        }
    }

    /**
     * Replaces originalView in its parent with newLayout inflated at the same child index, keeping
     * the old id so later lookups by that id still work. The new view takes full width and height
     * with weight 1, so the parent must be a LinearLayout.
     */
    private View inflateInto(View originalView, int newLayout){
        int index, originalViewId;
        View newSubView;
        ViewGroup parent;
        originalViewId = originalView.getId();
        parent = (ViewGroup)originalView.getParent();
        // The index is read before removal, because removing the view shifts the indices of the
        // children after it.
        index = parent.indexOfChild(originalView);
        parent.removeView(originalView);
        newSubView = layoutInflater.inflate(newLayout, parent, false);
        newSubView.setId(originalViewId);
        newSubView.setLayoutParams(
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        1.0f
                )
        );
        parent.addView(newSubView, index);
        return newSubView;
    }

    /**
     * The first call for a slot inflates the ViewStub named view_stub_<sensor>. An inflated
     * ViewStub leaves the hierarchy, so on later calls findViewById returns null and the slot's
     * current view is swapped through inflateInto. sensorView[sensor - 1] must therefore already
     * hold that slot's view before a second call, which updateSensorViewAllDefault ensures.
     */
    private View initializeSensorView(int sensor, int status) {
        //Status:
        //0 = Sensor disabled
        //1 = Active, reading
        //2 = Active, no reading
        //3 = Low pressure
        int viewStubId = getResources().getIdentifier("view_stub_" + sensor, "id", getPackageName());
        ViewStub viewStub = (ViewStub)findViewById(viewStubId);
        if(viewStub != null) {
            // Statuses 1 and 3 share fragment_sensor; any value outside 0 to 3, such as the -1
            // used for defaults, gets fragment_sensor_no_reading.
            if(status == 1 || status == 3) {
                viewStub.setLayoutResource(R.layout.fragment_sensor);
            } else {
                if(status == 2) {
                    viewStub.setLayoutResource(R.layout.fragment_sensor_error);
                } else {
                    if(status == 0) {
                        viewStub.setLayoutResource(R.layout.fragment_sensor_disabled);
                    } else {
                        viewStub.setLayoutResource(R.layout.fragment_sensor_no_reading);
                    }
                }
            }
            return viewStub.inflate();
        } else {
            if(status == 1 || status == 3) {
                sensorView[sensor - 1] = inflateInto(sensorView[sensor - 1], R.layout.fragment_sensor);
            } else if(status == 2) {
                sensorView[sensor - 1] = inflateInto(sensorView[sensor - 1], R.layout.fragment_sensor_error);
            } else if(status == 0) {
                sensorView[sensor - 1] = inflateInto(sensorView[sensor - 1], R.layout.fragment_sensor_disabled);
            } else {
                sensorView[sensor - 1] = inflateInto(sensorView[sensor - 1], R.layout.fragment_sensor_no_reading);
            }
            return sensorView[sensor - 1];
        }
    }

    /**
     * Parses "sensor:status:timestamp:pressure:temperature:battery". Fields after the status are
     * read only for status 1 or 3, and status 2 reads only the timestamp. Example: "3:3:T:29:21:2"
     * gives slot index 2 with fragment_sensor, showing pressure "29" and temperature "21". If T is
     * within 200 s of now, the pressure is red and the battery image is ic_battery_2_bar_color.
     */
    private void updateSensorView(String sensor) {
        String[] sData = sensor.split(":");
        // mSensor is zero-based, so a sensor number outside 1 to 4 falls outside the four-entry
        // array.
        int mSensor = Integer.parseInt(sData[0]) - 1;
        int status = Integer.parseInt(sData[1]);
        // The slot's view is rebuilt on every update, so the colors and images set below always
        // start from the layout's defaults.
        sensorView[mSensor] = initializeSensorView(mSensor + 1, status);
        if(status == 1 || status == 3) {
            // The timestamp is in seconds, matching currentTimeMillis divided by 1000 below; data
            // more than 200 s old counts as stale.
            long sensorTimestamp = Long.parseLong(sData[2]);

            TextView pressureTextView = (TextView) sensorView[mSensor].findViewById(R.id.pressureTextView);
            pressureTextView.setText(sData[3]);

            TextView temperatureTextView = (TextView) sensorView[mSensor].findViewById(R.id.temperatureTextView);
            temperatureTextView.setText(sData[4]);

            //grey out stale data
            if((System.currentTimeMillis() / 1000) - sensorTimestamp > 200) {
                pressureTextView.setTextColor(Color.rgb(140, 140, 140));
                temperatureTextView.setTextColor(Color.rgb(140, 140, 140));

                ImageView batteryImageView = (ImageView)sensorView[mSensor].findViewById(R.id.batteryImageView);
                // The battery icon is found by name from field 5: stale data uses the plain
                // ic_battery_<n>_bar image and fresh data uses the _bar_color one.
                int imageId = getResources().getIdentifier(
                        "ic_battery_" + sData[5] + "_bar",
                        "mipmap",
                        getPackageName()
                );
                batteryImageView.setImageResource(imageId);
            } else {
                if(status == 3) {
                    //status low pressure rgb(#ED,#1C,#24)
                    pressureTextView.setTextColor(Color.parseColor("#ED1C24"));
                } else {
                    //status normal pressure
                    pressureTextView.setTextColor(Color.WHITE);
                }
                temperatureTextView.setTextColor(Color.WHITE);

                ImageView batteryImageView = (ImageView)sensorView[mSensor].findViewById(R.id.batteryImageView);
                int imageId = getResources().getIdentifier(
                        "ic_battery_" + sData[5] + "_bar_color",
                        "mipmap",
                        getPackageName()
                );
                batteryImageView.setImageResource(imageId);
            }
        } else {
            // For status 2, only the pressure text color changes: grey when stale and red when
            // fresh.
            if(status == 2) {
                //status active, no reading
                long sensorTimestamp = Long.parseLong(sData[2]);
                //grey out stale data
                if ((System.currentTimeMillis() / 1000) - sensorTimestamp > 200) {
                    TextView pressureTextView = (TextView) sensorView[mSensor].findViewById(R.id.pressureTextView);
                    pressureTextView.setTextColor(Color.rgb(140, 140, 140));
                } else {
                    TextView pressureTextView = (TextView) sensorView[mSensor].findViewById(R.id.pressureTextView);
                    pressureTextView.setTextColor(Color.parseColor("#ED1C24"));
                }
            }
        }
    }

    /**
     * Passing -1 gives every slot the no-reading layout and uses up each ViewStub, so later
     * updates go through inflateInto.
     */
    private void updateSensorViewAllDefault() {
        for(int i = 1; i <= 4; i++) {
            sensorView[i-1] = initializeSensorView(i, -1);
        }
    }
}
