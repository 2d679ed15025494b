/*
 * Shows one car or trailer, named by the launch intent's "airpair" extra, as two action-bar tabs:
 * a tire details tab and a sensor list tab. Each tab creates its fragment on first selection, adds
 * it to fragmentPlaceholder, and later only shows or hides it. updateTabStatus colours each tab's
 * icon and title red, gray or blue from the latest scan intents, which come from TireScanCallback
 * on API 21 and later and from BleScanner on older versions. The "alerttype" extra, on launch or
 * on a new intent, or the saved tab flag, makes the sensor list tab the one shown.
 */
package com.norrarix.tire.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrarix.tire.R;
import com.norrarix.tire.bluetooth.BleScanner;
import com.norrarix.tire.bluetooth.TireScanCallback;
import com.norrarix.tire.data.TireSensor;
import com.norrarix.tire.resources.TireThresholds;
import com.norrarix.tire.sensors.SensorListFragment;
import com.norrarix.tire.sensors.TireDetailsFragment;
import com.norrarix.tire.utils.Application;
import com.norrarix.tire.utils.DeviceUtils;
import com.norrarix.tire.utils.Logger2;
import com.norrarix.tire.utils.TireStatus;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;

/**
 * Activity to provide maintab to show the detailed view of sensors.
 */
public class SensorsTab extends BaseActivity {

    private static final String TAG = "SensorsTab";

    private ActionBar actionBar;

    private View sensorTabView;
    private View sensorListTabView;

    private Fragment sensorFragment;
    private Fragment sensorListFragment;

    private ActionBar.Tab sensorTab;
    private ActionBar.Tab sensorListTab;

    private boolean sensorFlag;
    /**
     * Set by the tab listeners and saved under "alerttype" in onSaveInstanceState, so a recreated
     * activity reopens on the same tab.
     */
    private boolean isSensorListTab;

    /**
     * Runs two passes over the scan intents. Pass one looks at category 2 or 4 intents for this
     * airpair and decides the details tab's error or stale state. Pass two looks at category 3 or
     * 6 intents whose sensor row belongs to this airpair and decides the list tab's alert or stale
     * state. In each tab, red beats gray and gray beats blue. The launch intent must carry extras,
     * because getExtras() is dereferenced directly.
     */
    public void updateTabStatus() {
        final String airpair = getIntent().getExtras().getString("airpair");

        boolean isSet = false;
        boolean tStaleSet = false;
        boolean pSetAlert = false;
        boolean pStaleSet = false;

        TireStatus status = new TireStatus();

        Map<String, Intent> intents;
        if (Build.VERSION.SDK_INT >= 21) {
            intents = TireScanCallback.getIntents();
        } else {
            intents = BleScanner.getPendingIntents();
        }

        int pair;
        int category;
        int pressure;
        Iterator<Map.Entry<String, Intent>> iter = intents.entrySet().iterator();
        while (iter.hasNext()) {

            Map.Entry<String, Intent> entry = iter.next();
            Intent intent = entry.getValue();

            // Intents that lack either the category or the airpair extra are ignored in this pass.
            if (intent != null && intent.hasExtra("category") && intent.hasExtra("airpair")) {

                pair = intent.getStringExtra("airpair").equals(airpair) ? 1 : 0;

                if (pair == 1) {
                    // The status object is given the current intent before any of its checks run,
                    // so the checks judge this intent.
                    status.setIntent(intent);

                    category = intent.getIntExtra("category", 0);

                    switch (category) {
                        case 2:
                        case 4:
                            if (status.isOverheated() || status.checkLevel3() || status.checkLevel2()
                                    || status.checkLevel1() || status.isCategoryFour()) {
                                isSet = true;
                            }

                            if (intent.hasExtra("lastreadtime")) {
                                long lastRead = intent.getLongExtra("lastreadtime", 0);
                                // Stale once more than 200 past lastreadtime in the units of
                                // getUnixTime, e.g. a read at 1000 is stale after 1200.
                                if ((lastRead + 200) < DeviceUtils.TimeUtils.getUnixTime()) {
                                    tStaleSet = true;
                                }
                            }
                            break;
                        default:

                            break;
                    }
                }
            }

            // Once both flags are set, later entries cannot change the result, so the loop stops
            // early.
            if (isSet && tStaleSet) {
                break;
            }
        }

        TextView label;
        int labelColor;
        // An error wins over staleness: gray is used only when no error was found.
        if (isSet) {
            ImageView titleImage = (ImageView) sensorTabView.findViewById(R.id.tabImage);
            titleImage.setImageResource(R.drawable.tab_maintire_error);
            label = (TextView) sensorTabView.findViewById(R.id.tabTitle);
            labelColor = Color.rgb(255, 0, 0);
        } else if (tStaleSet) {
            ImageView titleImage = (ImageView) sensorTabView.findViewById(R.id.tabImage);
            titleImage.setImageResource(R.drawable.tab_maintire_gray);
            label = (TextView) sensorTabView.findViewById(R.id.tabTitle);
            labelColor = Color.rgb(153, 153, 153);
        } else {
            ImageView titleImage = (ImageView) sensorTabView.findViewById(R.id.tabImage);
            titleImage.setImageResource(R.drawable.tab_maintire_ok);
            label = (TextView) sensorTabView.findViewById(R.id.tabTitle);
            labelColor = Color.rgb(0, 123, 255);
        }
        label.setTextColor(labelColor);

        // The map is fetched again for the second pass instead of reusing the first one.
        if (Build.VERSION.SDK_INT >= 21) {
            intents = TireScanCallback.getIntents();
        } else {
            intents = BleScanner.getPendingIntents();
        }

        boolean isThresholdExceeded;
        TireSensor sensor;
        long[] thresholds;
        iter = intents.entrySet().iterator();
        while (iter.hasNext()) {

            Map.Entry<String, Intent> entry = iter.next();
            Intent intent = entry.getValue();

            // This pass does not require an airpair extra on the intent; it filters by the sensor
            // row's airpair instead.
            if (intent != null && intent.hasExtra("category")) {
                status.setIntent(intent);

                category = intent.getIntExtra("category", 0);

                switch (category) {
                    case 3:
                    case 6:
                        pressure = intent.getIntExtra("pressure", 0);

                        try {
                            // A missing sensor, a sensor of another car, or a status of 0 or 5
                            // breaks out of the switch. That skips both the pressure alert and the
                            // staleness check for that intent.
                            sensor = TireSensor.getOneBy("macAddr", intent.getStringExtra("macAddr"));
                            if (sensor == null || !sensor.airpair.equals(airpair)) {
                                break;
                            }
                            thresholds = TireThresholds.computeThresholds(sensor);
                            if (sensor.status == 0) {
                                break;
                            }

                            if (sensor.status == 5) {
                                break;
                            }

                            // Pressure counts as out of range below thresholds[0] or above
                            // thresholds[1]. For example, with thresholds 180 and 250, a reading
                            // of 170 is out of range. An out-of-range reading of 10 or less only
                            // raises the alert when ISALERTATZEROPRESSURE is true, which is the
                            // default.
                            isThresholdExceeded = pressure < thresholds[0] || pressure > thresholds[1];
                            if (isThresholdExceeded && (pressure > 10 || Application.getDefaultPreferences().getBoolean("ISALERTATZEROPRESSURE", true))) {
                                pSetAlert = true;
                            }
                        } catch (SQLException e) {
                            Logger2.logException(e);
                            e.printStackTrace();
                        }

                        if (intent.hasExtra("lastreadtime")) {
                            long lastRead = intent.getLongExtra("lastreadtime", 0);
                            // The stale window here is 90: a read at 1000 is stale after 1090.
                            if ((lastRead + 90) < DeviceUtils.TimeUtils.getUnixTime()) {
                                pStaleSet = true;
                            }
                        }
                        break;
                    default:

                        break;
                }
            }

            if (pSetAlert && pStaleSet) {
                break;
            }
        }

        // Same precedence as the details tab: red for an alert, otherwise gray for stale,
        // otherwise blue.
        if (pSetAlert) {
            ImageView titleImage = (ImageView) sensorListTabView.findViewById(R.id.tabImage);
            titleImage.setImageResource(R.drawable.tab_tiresensor_error);
            label = (TextView) sensorListTabView.findViewById(R.id.tabTitle);
            labelColor = Color.rgb(255, 0, 0);
        } else if (pStaleSet) {
            ImageView titleImage = (ImageView) sensorListTabView.findViewById(R.id.tabImage);
            titleImage.setImageResource(R.drawable.tab_tiresensor_gray);
            label = (TextView) sensorListTabView.findViewById(R.id.tabTitle);
            labelColor = Color.rgb(153, 153, 153);
        } else {
            ImageView titleImage = (ImageView) sensorListTabView.findViewById(R.id.tabImage);
            titleImage.setImageResource(R.drawable.tab_tiresensor_ok);
            label = (TextView) sensorListTabView.findViewById(R.id.tabTitle);
            labelColor = Color.rgb(0, 123, 255);
        }
        label.setTextColor(labelColor);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Hands the same inflated tab views back to the tabs, so their current icon and colour
        // survive a configuration change handled by the activity itself.
        sensorTab.setCustomView(sensorTabView);
        sensorListTab.setCustomView(sensorListTabView);

    }

    @Override
    @SuppressLint("InflateParams")
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null keeps the framework from restoring saved fragments. The real
        // savedInstanceState is still read below for the tab choice.
        super.onCreate(null);

        Application.setContext(this);
        Application.initDatabase();

        actionBar = getActionBar();

        sensorFlag = false;
        isSensorListTab = false;

        getMenuInflater();

        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Inflated with no parent, because the view becomes the tab's custom view rather than part
        // of a layout.
        sensorTabView = getLayoutInflater().inflate(R.layout.tab, null);
        TextView sensorTitle = (TextView) sensorTabView.findViewById(R.id.tabTitle);
        sensorTitle.setText(R.string.title_sensorTab);

        sensorTab = actionBar.newTab()
                .setText(R.string.title_sensorTab)
                .setCustomView(sensorTabView)
                .setTabListener(new ActionBar.TabListener() {
                    @Override
                    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                        // The fragment is created and added on first selection only; after that,
                        // selection shows it and unselection hides it, so its state is kept.
                        if (sensorFragment == null) {
                            sensorFragment = Fragment.instantiate(SensorsTab.this, TireDetailsFragment.class.getName());
                            sensorFragment.setRetainInstance(false);
                            ft.add(R.id.fragmentPlaceholder, sensorFragment);
                        } else {
                            ft.show(sensorFragment);
                        }
                        isSensorListTab = false;
                    }

                    @Override
                    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
                        if (sensorFragment != null) {
                            ft.hide(sensorFragment);
                        }

                    }

                    @Override
                    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

                    }
                });

        sensorListTabView = getLayoutInflater().inflate(R.layout.tab, null);
        sensorTitle = (TextView) sensorListTabView.findViewById(R.id.tabTitle);
        sensorTitle.setText(R.string.title_sensorListTab);
        ImageView titleImage = (ImageView) sensorListTabView.findViewById(R.id.tabImage);
        titleImage.setImageResource(R.drawable.tab_tiresensor_ok);

        sensorListTab = actionBar.newTab()
                .setText(R.string.title_sensorListTab)
                .setCustomView(sensorListTabView)
                .setTabListener(new ActionBar.TabListener() {
                    @Override
                    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                        if (sensorListFragment == null) {
                            sensorListFragment = Fragment.instantiate(SensorsTab.this, SensorListFragment.class.getName());
                            ft.add(R.id.fragmentPlaceholder, sensorListFragment);
                        } else {
                            ft.show(sensorListFragment);
                        }
                        isSensorListTab = true;
                    }

                    @Override
                    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
                        if (sensorListFragment != null) {
                            ft.hide(sensorListFragment);
                        }
                    }

                    @Override
                    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

                    }
                });

        // The first tab added becomes selected, so the details fragment is created first unless
        // the list tab is selected below.
        actionBar.addTab(sensorTab);
        actionBar.addTab(sensorListTab);

        // The list tab opens if the intent carries "alerttype" or the saved state holds true under
        // that key. The saved value is isSensorListTab, not an alert type.
        boolean showSensorListTab = getIntent().hasExtra("alerttype") ||
                (savedInstanceState != null &&
                        savedInstanceState.getBoolean("alerttype", false));

        if (showSensorListTab) {
            actionBar.selectTab(sensorListTab);
        }

        // Keep-screen-on is active unless the ISKEEPSCREENONENABLED preference is false.
        if (Application.getDefaultPreferences().getBoolean("ISKEEPSCREENONENABLED", true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // The layout that provides fragmentPlaceholder is set after the tabs are added and
        // selected.
        setContentView(R.layout.activity_sensortab);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent.hasExtra("alerttype")) {
            // The fresh list takes the place of the one created before, so the tab shows it.
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            if (sensorListFragment != null) {
                ft.remove(sensorListFragment);
            }
            sensorListFragment = Fragment.instantiate(SensorsTab.this, SensorListFragment.class.getName());
            ft.add(R.id.fragmentPlaceholder, sensorListFragment).commit();
            // If the list tab is already selected, reselection does nothing; the newly added
            // fragment is visible because it was just added.
            actionBar.selectTab(sensorListTab);
        }
    }

    @Override
    public void onResume () {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stored under "alerttype" so that onCreate reads it with the same key it uses for the
        // launch extra.
        outState.putBoolean("alerttype", isSensorListTab);
        super.onSaveInstanceState(outState);
    }

}
