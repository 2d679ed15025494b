/*
 * Shows the tire sensors of one air pair, named by the "airpair" extra of the hosting activity's
 * intent, and drives installing, releasing, reinstalling, syncing, disabling and editing them.
 * Readings and installer progress both arrive as broadcasts on one action: scanReceiver passes
 * readings to handleScanResult, which refreshes or adds rows, while stateReceiver reads the
 * installer's progress codes and, depending on installer mode, calls saveSensor, updateSensor or
 * removeSensor and shows the matching dialog. User actions come from the long-press list dialog,
 * the context menu and the options menu. They record selectedPosition/selectedSensor or
 * pendingSensor, which the later broadcast handling reads, and then start the installer. onResume
 * registers the receivers, binds the scanner and alarm services and starts a one-second refresh
 * loop; onPause unregisters, stops the loop and unbinds.
 */
package com.norrarix.tire.sensors;

import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.norrarix.tire.R;
import com.norrarix.tire.adapters.TireSensorAdapter;
import com.norrarix.tire.activities.BaseActivity;
import com.norrarix.tire.activities.SensorsTab;
import com.norrarix.tire.bluetooth.BleScanner;
import com.norrarix.tire.bluetooth.TireScanCallback;
import com.norrarix.tire.bluetooth.TireSensorScanner;
import com.norrarix.tire.dialog.AddSensorDialogFragment;
import com.norrarix.tire.dialog.AlertDialogs;
import com.norrarix.tire.dialog.AlertHelper;
import com.norrarix.tire.dialog.ListDialog;
import com.norrarix.tire.dialog.ProgressHelper;
import com.norrarix.tire.data.TireSensor;
import com.norrarix.tire.internet.CloudSyncTask;
import com.norrarix.tire.services.BTScanner;
import com.norrarix.tire.services.LocationWatch;
import com.norrarix.tire.services.XSensorAlarmMng;
import com.norrarix.tire.utils.Application;
import com.norrarix.tire.utils.DeviceUtils;
import com.norrarix.tire.utils.Logger2;
import com.norrarix.tire.utils.TireStatus;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/*
 * Installer modes: 1 install, 2 release, 3 idle, 4 sync, 5 reinstall.
 * Sensor status: 0 disabled, 1 active, 5 to be synced.
 */
public class SensorListFragment extends Fragment implements AddSensorDialogFragment.AddSensorListener {

    // fragment state variables

    boolean scannerBound;
    /**
     * Bound flags are set true only in the service connection callbacks and cleared on disconnect
     * or in onPause. The store and acknowledge calls on alarmManager check alarmBound first,
     * because the service may not be connected yet when a broadcast or dialog fires.
     */
    boolean alarmBound;
    /**
     * Guards registration so onResume never registers the same receiver twice and onPause only
     * unregisters receivers that are registered; unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered.
     */
    boolean receiversRegistered;

    /**
     * Added to every scanned pressure in handleScanResult. onResume recomputes it from the
     * ALTITUDE preference while GAUGEPRESSURE is on and sets it to 0 otherwise.
     */
    float altitudeOffset;
    /**
     * Last progress code taken from the "state" extra; the switch in stateReceiver branches on it
     * directly.
     */
    int installState;

    /**
     * Backs the list view. selectedPosition indexes into it, and onResume clears it so rows are
     * rebuilt from scan broadcasts.
     */
    TireSensorAdapter adapter;

    /**
     * Its mode (see the header comment) decides how stateReceiver treats each progress code. Every
     * terminal outcome puts it back to mode 3 and cancels its timeout.
     */
    TireSensorScanner installer;

    /**
     * Created in onCreate, so it posts to the main thread; it runs the refresh loop and the
     * delayed broadcastLatest call after the scanner connects.
     */
    Handler handler;

    /**
     * Set by a long press or by the context menu. Install results that arrive later are applied to
     * whatever row sits at this index when the broadcast arrives.
     */
    int selectedPosition;

    /**
     * selectedSensor is the row object the menus and the settings dialog act on. pendingSensor
     * holds a new sensor from add() until saveSensor fills and stores it and state 11 adds it to
     * the list.
     */
    TireSensor selectedSensor, pendingSensor;

    /**
     * Filters which scanned sensors are added to the list, scopes the tire position search and
     * forms the "<airpair>OWNERSHIP" preference key that gates owner-only actions.
     */
    String airPair;

    /**
     * Assigned in onServiceConnected. onResume calls it directly only while scannerBound is true.
     */
    BTScanner scanner;

    /**
     * Assigned in alarmConnection.onServiceConnected; receives stored, acknowledged and removed
     * sensors.
     */
    XSensorAlarmMng alarmManager;

    /* local data members */

    private static int refreshSeconds = 1;

    /* local UI members */

    ListView listView;

    /* local defined model members */

    List<TireSensor> sensors;

    /* broadcast receivers */

    BroadcastReceiver stateReceiver;
    /**
     * Both receivers are registered for the same action. Each ignores intents that lack its own
     * extra ("state" for stateReceiver, "category" for scanReceiver), so one broadcast is handled
     * by at most the receiver whose extra it carries, or by both if it carries both.
     */
    BroadcastReceiver scanReceiver;

    /* service connections */

    ServiceConnection scannerConnection;
    /**
     * Created once in onCreate and reused for every bind and unbind, because unbindService must
     * receive the same connection object that was bound.
     */
    ServiceConnection alarmConnection;

    /* thread */

    Runnable refreshTask;

    /* local methods */

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33 the receiver is registered as not exported, so only this app's broadcasts
        // reach it. Apps targeting Android 14 must pass an export flag for receivers registered at
        // runtime. Below API 33 only senders holding the app's own signature permission reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(receiver, filter, BaseActivity.BROADCAST_PERMISSION, null);
        }
    }

    /**
     * Runs when a release finishes (state 11 in mode 2). It deletes the stored sensor by the MAC
     * in the broadcast, starts a cloud sync, drops the sensor from the alarm service, removes the
     * row at selectedPosition, closes the progress dialog and reports the release. If the delete
     * throws SQLException, the remaining steps are skipped and the error is only logged.
     */
    private void removeSensor(Intent intent) {

        try {

            TireSensor.deleteOneBy("macAddr", intent.getStringExtra("macAddr"), true, true);

            CloudSyncTask.run();

            alarmManager.removeSensor(selectedSensor);

            adapter.removeSensor(selectedPosition);

            ProgressHelper.dismiss();

            AlertDialogs.showAlertDialog(getActivity(), R.string.title_extraSensorReleased, R.string.msg_extraSensorReleased);

        } catch (SQLException e) {

            Logger2.logException(e);
            Logger2.error("TireSensorList.removeSensor()", e.getMessage());
        }
    }

    /**
     * Runs at state 10 in install mode. It completes pendingSensor from the broadcast extras,
     * gives it the lowest free tire position, marks it active and stores it, then starts a sync.
     * The row itself is added to the list later, at state 11.
     */
    private void saveSensor(Intent intent) {

        // Extras are copied as sent, without the temperature, battery and altitude adjustments
        // that handleScanResult applies. Missing int extras become 0.
        pendingSensor.tireAirpair = intent.getStringExtra("airpair");
        // tireId and tirePos get the same value, so the sensor's id follows the position it fills.
        pendingSensor.tireId = nextTirePosition();
        pendingSensor.tirePos = pendingSensor.tireId;
        pendingSensor.macAddr = intent.getStringExtra("macAddr");
        pendingSensor.fwVersion = intent.getStringExtra("fwVersion");
        pendingSensor.hwVersion = intent.getStringExtra("hwVersion");
        pendingSensor.temprature = intent.getIntExtra("temperature", 0);
        pendingSensor.btrReadLevel = intent.getIntExtra("battery", 0);
        pendingSensor.pressure = intent.getIntExtra("pressure", 0);
        // The battery read time and the creation time both take the current time, not a time from
        // the broadcast.
        pendingSensor.btrReadOn = DeviceUtils.TimeUtils.getUnixTime();
        pendingSensor.createdOn = DeviceUtils.TimeUtils.getUnixTime();
        pendingSensor.status = 1;

        try {
            pendingSensor.createAndNotify(true);

            CloudSyncTask.run();

        } catch (Exception e) {
            Logger2.logException(e);
            Logger2.error("TireSensorList.saveSensor()", e.getMessage());
        }
    }

    // lowest tire position not yet taken by a sensor of this air pair
    private int nextTirePosition() {

        // Kept as the result if listing fails, so an SQLException yields position 1.
        int position = 1;

        try {

            // Reads every stored sensor with this air pair, not only the rows currently in the
            // adapter.
            List<TireSensor> tireSensorList = TireSensor.listBy("airpair", airPair);

            int candidate = 1;

            // Each pass checks one candidate against every tirePos. A match moves to the next
            // candidate and restarts the check through the labeled continue. For example, with
            // positions {1, 3}, candidate 1 is taken, 2 is free, and the result is 2.
            search:
            while (true) {

                // The candidate rises by one from 1, so it first exceeds the size at exactly
                // size+1. That happens only when positions 1..size are all taken; for example, {1,
                // 2, 3} reaches 4 here.
                if (candidate > tireSensorList.size()) {
                    position = 1;
                    break;
                }

                for (int index = 0; index < tireSensorList.size(); index++) {

                    if (tireSensorList.get(index).tirePos.intValue() == candidate) {

                        candidate++;
                        continue search;
                    }
                }

                position = candidate;
                break;
            }

            // In that case size+1 is returned (4 in the example) in place of the 1 set above; an
            // empty list gives 0+1 = 1.
            if (candidate == tireSensorList.size() + 1) {
                return tireSensorList.size() + 1;
            }

            return position;

        } catch (SQLException e) {
            Logger2.logException(e);
            e.printStackTrace();
        }

        return position;
    }

    /**
     * Finishes a reinstall (state 10 in mode 5). It writes the broadcast's MAC and fresh readings
     * into the row at selectedPosition, marks it active, stores it, redraws the list and hands it
     * to the alarm service when bound. Without a macAddr extra, or without a row at that position,
     * nothing changes.
     */
    private void updateSensor(Intent intent) {

        TireSensor t = (TireSensor) adapter.getItem(selectedPosition);

        if (t != null) {

            if (intent.hasExtra("macAddr")) {

                t.macAddr = intent.getStringExtra("macAddr");
                t.status = 1;

                // These readings are stored as received, like in saveSensor, and the read time is
                // the current time.
                t.temprature = intent.getIntExtra("temperature", 0);
                t.btrReadLevel = intent.getIntExtra("battery", 0);
                t.pressure = intent.getIntExtra("pressure", 0);
                t.btrReadOn = DeviceUtils.TimeUtils.getUnixTime();

                try {
                    t.updateAndNotify(true);

                    adapter.notifyDataSetChanged();

                    if (alarmBound) {
                        alarmManager.storeSensor(t);
                    }

                } catch (SQLException e) {
                    Logger2.logException(e);
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Applies one reading broadcast (category 3 or 6). The MAC is looked up in the adapter first.
     * If it is absent, the sensor is loaded from storage and added only when its airpair matches
     * this screen's. If loading throws, sensor stays null and the broadcast is dropped.
     */
    private void handleScanResult(Intent intent) {

        if (intent.hasExtra("macAddr")) {

            boolean found;
            TireSensor sensor;

            sensor = (TireSensor) adapter.findSensorByMac(intent.getStringExtra("macAddr"));

            // Stays true only when the adapter already holds the sensor; it chooses between
            // redrawing and adding below.
            found = true;


            if (sensor == null) {
                try {
                    sensor = TireSensor.getOneAndNotify("macAddr", intent.getStringExtra("macAddr"), true);

                    found = false;

                } catch (Exception e) {

                    Logger2.logException(e);
                    e.printStackTrace();

                    found = false;
                }
            }

            if (sensor != null) {

                // Any reading from a sensor of this air pair acknowledges the alarm keyed by its
                // tireAirpair, while the alarm service is bound.
                if (sensor.airpair.equals(airPair)) {
                    if (alarmBound) {
                        alarmManager.acknowledge(sensor.tireAirpair);
                    }
                }

                // Raw values are converted before display. Temperature 75 becomes 25, battery 3
                // becomes 300, and pressure 240 with an altitudeOffset of 12.5 becomes (int) 252.5
                // = 252. The read time comes from the broadcast's lastreadtime, or 0 if it is
                // absent.
                sensor.temprature = (intent.getIntExtra("temperature", 0)) - 50;
                sensor.btrReadLevel = intent.getIntExtra("battery", 0) * 100;
                sensor.pressure = (int) (intent.getIntExtra("pressure", 0) + altitudeOffset);
                sensor.btrReadOn = intent.getLongExtra("lastreadtime", 0L);

                // A row already in the adapter only needs a redraw. A newly loaded sensor is added
                // only for this air pair, so sensors of other pairs heard nearby never appear.
                if (found) {

                    adapter.notifyDataSetChanged();

                } else {

                    Logger2.logWtf("TireSensorList airpair", sensor.airpair);
                    Logger2.logWtf("TireSensorList incar airpair", airPair);

                    if (sensor.airpair.equals(airPair)) {
                        adapter.addSensor(sensor);
                    }
                }
            }
        }
    }

    /* add sensor listener methods */

    @Override
    public void cancel() {
        // The add/settings dialog closed without a result, so the orientation lock set by
        // onOptionsItemSelected or onContextItemSelected is released.
        SensorListFragment.this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Called by AddSensorDialogFragment with a new sensor. It keeps the sensor in pendingSensor
     * and, once the user confirms, starts the installer in install mode with the adapter's MAC
     * addresses and the next free tire position. A waiting dialog stays up until stateReceiver
     * reports an outcome.
     */
    @Override
    public void add(final TireSensor sensor) {
        pendingSensor = sensor;
        AlertDialogs.showAlertDialog(getActivity(), R.string.title_extraSensorInstallation, R.string.msg_extraSensorLookForInstall, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                installer.startForTire(adapter.getMacAddresses(), nextTirePosition(), pendingSensor);

                ProgressHelper.show(SensorListFragment.this.getActivity(), R.string.msg_waiting);
            }
        });
    }

    /**
     * Applies edits from the settings dialog to selectedSensor. The name and the tMax/tMin/tRec
     * thresholds are stored at once. If a threshold changed, a warning also appears; confirming it
     * marks the sensor as to be synced (status 5), starts a cloud sync, passes the sensor to the
     * alarm service and stores it again. Any exception is logged.
     */
    @Override
    public void update(TireSensor sensor) {

        try {

            boolean isChanged = false;

            // The thresholds are compared with equals, so values that are equal but held in
            // different objects count as unchanged.
            if (!selectedSensor.tMax.equals(sensor.tMax)
                    || !selectedSensor.tMin.equals(sensor.tMin)
                    || !selectedSensor.tRec.equals(sensor.tRec)) {
                isChanged = true;

                selectedSensor.tMax = sensor.tMax;
                selectedSensor.tMin = sensor.tMin;
                selectedSensor.tRec = sensor.tRec;
            }

            selectedSensor.tireName = sensor.tireName;

            if (isChanged) {
                AlertDialogs.showAlertDialog(getActivity(), R.string.title_warning, R.string.msg_extraSensorSyncWarning, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        selectedSensor.status = 5;

                        // trigger sync task
                        CloudSyncTask.run();

                        if (alarmBound) {
                            alarmManager.storeSensor(selectedSensor);
                        }

                        try {
                            selectedSensor.updateAndNotify(true);
                        } catch (SQLException e) {
                            Logger2.logException(e);
                            e.printStackTrace();
                        }

                        adapter.notifyDataSetChanged();
                    }
                });
            }

            // This store runs before the user answers the warning, so new thresholds are saved
            // even if the warning is dismissed; only status 5 and the sync wait for the
            // confirmation.
            selectedSensor.updateAndNotify(true);

            adapter.notifyDataSetChanged();

            SensorListFragment.this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        } catch (Exception e) {
            Logger2.logException(e);
            e.printStackTrace();
        }
    }

    /* overriden methods */

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Locks orientation while the chosen action runs, so a rotation does not recreate the
        // activity under its dialogs. Branches that finish immediately unlock again here;
        // installer flows unlock from stateReceiver's outcome handling.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

        switch (item.getItemId()) {

            // Opens the settings dialog prefilled with selectedSensor; update() or cancel()
            // follows.
            case R.id.tiresensor_setting:

                AddSensorDialogFragment addSensor = new AddSensorDialogFragment(SensorListFragment.this);
                addSensor.showSensorDialog(getFragmentManager(), "Add Sensor", selectedSensor);

                break;

            // Starts a scan for this sensor's MAC in release mode. A state 11 broadcast then
            // reaches removeSensor, which deletes the sensor.
            case R.id.tiresensor_release:

                AlertDialogs.showAlertDialog(getActivity(), R.string.title_extraSensorReleased, R.string.msg_extraSensorLookForRelease, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        installer.startForMac(selectedSensor.macAddr);

                        ProgressHelper.show(SensorListFragment.this.getActivity(), R.string.msg_waiting);
                    }
                });

                break;

            // Starts reinstall mode for the selected row, passing the known MACs. State 10 then
            // calls updateSensor with the new MAC and readings.
            case R.id.tiresensor_reinstall:

                AlertDialogs.showAlertDialog(getActivity(), R.string.title_extraSensorInstallation, R.string.msg_extraSensorReinstall, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        installer.switchToTire(adapter.getMacAddresses(), selectedSensor);

                        ProgressHelper.show(SensorListFragment.this.getActivity(), R.string.msg_waiting);
                    }
                });

                break;

            // Starts sync mode for the selected sensor. On state 11 the row's status returns to 1.
            case R.id.tiresensor_sync:

                AlertDialogs.showAlertDialog(getActivity(), R.string.title_extraSensorSync, R.string.msg_extraSensorSync, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        installer.startForSensor(selectedSensor);

                        ProgressHelper.show(SensorListFragment.this.getActivity(), R.string.msg_waiting);
                    }
                });

                break;

            // On confirmation, the row at selectedPosition is set to status 0 (disabled), stored,
            // redrawn and passed to the alarm service.
            case R.id.tiresensor_disable:

                AlertHelper.showAlertTextDefault(getActivity().getString(R.string.title_warning), String.format(getActivity().getString(R.string.msg_exraSensorDisabling), selectedSensor.tireName), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        TireSensor t = (TireSensor) adapter.getItem(selectedPosition);

                        t.status = 0;

                        try {
                            t.updateAndNotify(true);

                            adapter.notifyDataSetChanged();

                            if (alarmBound) {
                                alarmManager.storeSensor(selectedSensor);
                            }

                            SensorListFragment.this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

                        } catch (SQLException e) {
                            Logger2.logException(e);
                            e.printStackTrace();
                        }
                    }
                }, null);

                break;

            // Clears the readings in memory only, with nothing stored. The next reading broadcast
            // for this MAC fills them again.
            case R.id.tiresensor_clearmemory:

                selectedSensor.pressure = null;
                selectedSensor.temprature = null;

                adapter.notifyDataSetChanged();

                SensorListFragment.this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

                break;

            // Flips the global GAUGEPRESSURE preference. It is read again by onResume for the
            // altitude offset and by onCreate to start LocationWatch.
            case R.id.tiresensor_gaugepressure:

                boolean isOn = Application.getPreferences().getBoolean("GAUGEPRESSURE", false);

                Application.getPreferencesEditor().putBoolean("GAUGEPRESSURE", !isOn).commit();

                SensorListFragment.this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

                break;

            // Toggles mode: 1 becomes 0, and null or any other value becomes 1. The change is then
            // stored, synced and passed to the alarm service.
            case R.id.tiresensor_disablealert:

                if (selectedSensor.mode != null && selectedSensor.mode.intValue() == 1) {
                    selectedSensor.mode = 0;
                } else {
                    selectedSensor.mode = 1;
                }

                try {

                    selectedSensor.updateAndNotify(true);

                    adapter.notifyDataSetChanged();

                    CloudSyncTask.run();

                    if (alarmBound) {
                        alarmManager.storeSensor(selectedSensor);
                    }

                    SensorListFragment.this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

                } catch (SQLException e) {
                    Logger2.logException(e);
                    e.printStackTrace();
                }

                break;
        }

        // Every item id, known or not, is reported as handled.
        return true;
    }

    /**
     * Builds everything that lives as long as the fragment: flags, handler, adapter, installer,
     * both receivers, the refresh task and both service connections. Receivers and connections are
     * only created here; onResume registers and binds them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        scannerBound = false;
        alarmBound = false;
        receiversRegistered = false;

        altitudeOffset = 0;

        handler = new Handler();

        sensors = new ArrayList<TireSensor>();

        // The hosting activity's intent must carry the "airpair" extra; everything specific to the
        // air pair is keyed off this value.
        airPair = getActivity().getIntent().getExtras().getString("airpair");

        // The adapter receives a copy of the still empty list, so rows appear only as scan
        // broadcasts arrive.
        adapter = new TireSensorAdapter(getActivity().getApplicationContext(), new ArrayList<TireSensor>(sensors));

        installer = new TireSensorScanner(getActivity());

        // The null check lets this run before preferences exist. LocationWatch starts only while
        // gauge pressure is enabled.
        if (Application.getPreferences() != null &&
                Application.getPreferences().getBoolean("GAUGEPRESSURE", false)) {
            DeviceUtils.AppState.startServiceIfNotRunning(LocationWatch.class);
        }

        // Reads installer progress codes together with installer.getMode(). Codes 1 and 10 update
        // the progress text, and code 10 also saves or updates the sensor. The terminal codes 11,
        // 13, 12/17, 7 and 15 show the outcome, and for failures offer to retry the same
        // operation. They then return the installer to mode 3 and cancel its timeout. A mode with
        // no branch under a code gets no dialog but is still reset.
        stateReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent.hasExtra("state")) {

                    // -1 is only the fallback value; this line runs only when a "state" extra is
                    // present.
                    installState = intent.getIntExtra("state", -1);

                    Logger2.error("Installation state", "" + installState);

                    switch (installState) {

                        // sensor found
                        case 1:

                            // Mode 3 (idle) has no branch, so a found report while idle only logs.
                            switch (installer.getMode()) {

                                case 1:
                                    ProgressHelper.showMessage(R.string.msg_extraSensorFoundInstalling);
                                    break;

                                case 2:
                                    ProgressHelper.showMessage(R.string.msg_extraSensorFoundReleasing);
                                    break;

                                case 4:
                                    ProgressHelper.showMessage(R.string.msg_extraSensorFoundSyncing);
                                    break;

                                case 5:
                                    ProgressHelper.showMessage(R.string.msg_extraSensorFoundReinstalling);
                                    break;

                            }
                            break;

                        // finalizing
                        case 10:

                            switch (installer.getMode()) {

                                case 1:
                                    ProgressHelper.showMessage(R.string.msg_extraSensorFinalizingInstallation);
                                    // Install mode stores the sensor here; its row is added at
                                    // state 11.
                                    saveSensor(intent);
                                    break;

                                case 2:
                                    ProgressHelper.showMessage(R.string.msg_extraSensorFinalizingReleasing);
                                    break;

                                case 4:
                                    ProgressHelper.showMessage(R.string.msg_extraSensorFinalizingSyncing);
                                    break;

                                case 5:
                                    ProgressHelper.showMessage(R.string.msg_extraSensorFinalizingReinstallation);
                                    // Reinstall mode writes the new MAC and readings into the
                                    // selected row.
                                    updateSensor(intent);
                                    break;

                            }
                            break;

                        // done
                        case 11:

                            switch (installer.getMode()) {

                                // Install mode adds the saved pendingSensor to the list and then
                                // runs on into the mode 5 branch, because there is no break
                                // between them. Both modes therefore close the progress dialog and
                                // show the installed message.
                                case 1:

                                    adapter.addSensor(pendingSensor);

                                case 5:

                                    ProgressHelper.dismiss();

                                    AlertDialogs.showAlertDialog(getActivity(), R.string.title_successTireInstallation, R.string.msg_extraSensorInstalled);

                                    break;

                                case 2:

                                    // Release mode replaces the progress text; removeSensor then
                                    // deletes the sensor and closes the dialog itself.
                                    ProgressHelper.showMessage(R.string.msg_extraSensorReleasing);

                                    removeSensor(intent);

                                    break;

                                case 4:

                                    // A finished sync returns the selected row from status 5 to
                                    // active (1) and stores it.
                                    TireSensor t = (TireSensor) adapter.getItem(selectedPosition);

                                    t.status = 1;

                                    try {
                                        t.updateAndNotify(true);

                                        adapter.notifyDataSetChanged();

                                    } catch (SQLException e) {
                                        Logger2.logException(e);
                                        e.printStackTrace();
                                    }

                                    ProgressHelper.dismiss();

                                    AlertDialogs.showAlertDialog(getActivity(), R.string.title_extraSensorSync, R.string.msg_extraSensorSynced);

                                    break;
                            }

                            // After any done report the installer goes idle, its timeout is
                            // cancelled and the orientation lock is released.
                            installer.setMode(3);

                            installer.cancelTimeout();

                            SensorListFragment.this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

                            break;

                        // timeout
                        case 13:

                            // On timeout, each mode shows a dialog with two listeners. The first
                            // restarts the same operation with a new waiting dialog; the second
                            // only releases the orientation lock.
                            installer.cancelTimeout();

                            switch (installer.getMode()) {

                                case 1:

                                    ProgressHelper.dismiss();

                                    AlertHelper.showAlertDefault(getActivity(), R.string.title_extraSensorTimeout, R.string.msg_extraSensorNotFound, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // A retried install recomputes the next free tire
                                            // position, since positions may have changed
                                            // meanwhile.
                                            installer.startForTire(adapter.getMacAddresses(), nextTirePosition(), pendingSensor);
                                            ProgressHelper.show(SensorListFragment.this.getActivity(), R.string.msg_waiting);
                                        }
                                    }, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            SensorListFragment.this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                                        }
                                    });
                                    break;

                                case 2:

                                    // The row is captured now in a final variable, so a retry
                                    // targets the sensor selected when the timeout arrived.
                                    final TireSensor s = (TireSensor) adapter.getItem(selectedPosition);

                                    ProgressHelper.dismiss();

                                    AlertHelper.showAlertDefault(getActivity(), R.string.title_extraSensorTimeout, R.string.msg_extraSensorNotFound, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            installer.startForMac(s.macAddr);
                                            ProgressHelper.show(SensorListFragment.this.getActivity(), R.string.msg_waiting);
                                        }
                                    }, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            SensorListFragment.this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                                        }
                                    });
                                    break;

                                case 4:

                                    final TireSensor sensor = (TireSensor) adapter.getItem(selectedPosition);

                                    ProgressHelper.dismiss();

                                    AlertHelper.showAlertDefault(getActivity(), R.string.title_extraSensorTimeout, R.string.msg_extraSensorNotFound, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            installer.startForSensor(sensor);
                                            ProgressHelper.show(SensorListFragment.this.getActivity(), R.string.msg_waiting);
                                        }
                                    }, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            SensorListFragment.this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                                        }
                                    });
                                    break;

                                case 5:

                                    final TireSensor tireSensor = (TireSensor) adapter.getItem(selectedPosition);

                                    ProgressHelper.dismiss();

                                    AlertHelper.showAlertDefault(getActivity(), R.string.title_extraSensorTimeout, R.string.msg_extraSensorNotFound, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            installer.switchToTire(adapter.getMacAddresses(), tireSensor);
                                            ProgressHelper.show(SensorListFragment.this.getActivity(), R.string.msg_waiting);
                                        }
                                    }, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            SensorListFragment.this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                                        }
                                    });
                                    break;
                            }

                            installer.setMode(3);

                            installer.cancelTimeout();

                            break;

                        // failed
                        case 12:
                        // Failure codes 12 and 17 share handling: the same retry or cancel choice
                        // as for a timeout, but with the failed message.
                        case 17:

                            switch (installer.getMode()) {

                                case 1:

                                    ProgressHelper.dismiss();

                                    AlertHelper.showAlertDefault(getActivity(), R.string.title_extraSensorFailed, R.string.msg_extraSensorFailed, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            installer.startForTire(adapter.getMacAddresses(), nextTirePosition(), pendingSensor);
                                            ProgressHelper.show(SensorListFragment.this.getActivity(), R.string.msg_waiting);
                                        }
                                    }, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            SensorListFragment.this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                                        }
                                    });
                                    break;

                                // The braces give each case its own scope, so mSensor can be
                                // declared again in the following cases.
                                case 2: {

                                    final TireSensor mSensor = (TireSensor) adapter.getItem(selectedPosition);

                                    ProgressHelper.dismiss();

                                    AlertHelper.showAlertDefault(getActivity(), R.string.title_extraSensorFailed, R.string.msg_extraSensorFailed, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            installer.startForMac(mSensor.macAddr);
                                            ProgressHelper.show(SensorListFragment.this.getActivity(), R.string.msg_waiting);
                                        }
                                    }, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            SensorListFragment.this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                                        }
                                    });
                                    break;
                                }

                                case 4: {

                                    final TireSensor mSensor = (TireSensor) adapter.getItem(selectedPosition);

                                    ProgressHelper.dismiss();

                                    AlertHelper.showAlertDefault(getActivity(), R.string.title_extraSensorFailed, R.string.msg_extraSensorFailed, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            installer.startForSensor(mSensor);
                                            ProgressHelper.show(SensorListFragment.this.getActivity(), R.string.msg_waiting);
                                        }
                                    }, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            SensorListFragment.this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                                        }
                                    });
                                    break;
                                }

                                case 5: {

                                    final TireSensor mSensor = (TireSensor) adapter.getItem(selectedPosition);

                                    ProgressHelper.dismiss();

                                    AlertHelper.showAlertDefault(getActivity(), R.string.title_extraSensorFailed, R.string.msg_extraSensorFailed, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            installer.switchToTire(adapter.getMacAddresses(), mSensor);
                                            ProgressHelper.show(SensorListFragment.this.getActivity(), R.string.msg_waiting);
                                        }
                                    }, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            SensorListFragment.this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                                        }
                                    });
                                    break;
                                }
                            }

                            installer.setMode(3);
                            installer.cancelTimeout();
                            break;

                        // sensor belongs to another air pair
                        case 7:

                            // A sensor that belongs to another air pair gets a mismatch message,
                            // with the same retry or cancel choice per mode.
                            String mismachAlertTitle = getActivity().getString(R.string.title_extraSensorWrong);
                            String mismachAlertMessage = getActivity().getString(R.string.msg_extraSensorWrong);

                            installer.cancelTimeout();

                            // The broadcast's airpair is appended after a space when present;
                            // otherwise only the space is added.
                            mismachAlertMessage = mismachAlertMessage + " " + ((intent.hasExtra("airpair")) ? intent.getStringExtra("airpair") : "");

                            switch (installer.getMode()) {

                                case 1:

                                    ProgressHelper.dismiss();

                                    AlertHelper.showAlertTextDefault(mismachAlertTitle, mismachAlertMessage, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            installer.startForTire(adapter.getMacAddresses(), nextTirePosition(), pendingSensor);
                                            ProgressHelper.show(SensorListFragment.this.getActivity(), R.string.msg_waiting);
                                        }
                                    }, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            SensorListFragment.this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                                        }
                                    });
                                    break;

                                case 2: {

                                    final TireSensor mSensor = (TireSensor) adapter.getItem(selectedPosition);

                                    ProgressHelper.dismiss();

                                    AlertHelper.showAlertTextDefault(mismachAlertTitle, mismachAlertMessage, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            installer.startForMac(mSensor.macAddr);
                                            ProgressHelper.show(SensorListFragment.this.getActivity(), R.string.msg_waiting);
                                        }
                                    }, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            SensorListFragment.this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                                        }
                                    });
                                    break;
                                }

                                case 4: {

                                    final TireSensor mSensor = (TireSensor) adapter.getItem(selectedPosition);

                                    ProgressHelper.dismiss();

                                    AlertHelper.showAlertTextDefault(mismachAlertTitle, mismachAlertMessage, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            installer.startForSensor(mSensor);
                                            ProgressHelper.show(SensorListFragment.this.getActivity(), R.string.msg_waiting);
                                        }
                                    }, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            SensorListFragment.this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                                        }
                                    });
                                    break;
                                }

                                case 5: {

                                    final TireSensor mSensor = (TireSensor) adapter.getItem(selectedPosition);

                                    ProgressHelper.dismiss();

                                    AlertHelper.showAlertTextDefault(mismachAlertTitle, mismachAlertMessage, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            installer.switchToTire(adapter.getMacAddresses(), mSensor);
                                            ProgressHelper.show(SensorListFragment.this.getActivity(), R.string.msg_waiting);
                                        }
                                    }, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            SensorListFragment.this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                                        }
                                    });
                                    break;
                                }
                            }

                            installer.setMode(3);
                            installer.cancelTimeout();
                            break;

                        // MAC address already in use
                        case 15:

                            // For a MAC already in use, the progress dialog closes in every mode.
                            // Only install and reinstall modes then offer a retry; other modes are
                            // reset without a dialog.
                            ProgressHelper.dismiss();

                            switch (installer.getMode()) {

                                case 1:

                                    AlertHelper.showAlertDefault(SensorListFragment.this.getActivity(), R.string.title_fail, R.string.msg_extraSensorDuplicated, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            installer.startForTire(adapter.getMacAddresses(), nextTirePosition(), pendingSensor);
                                            ProgressHelper.show(SensorListFragment.this.getActivity(), R.string.msg_waiting);
                                        }
                                    }, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            SensorListFragment.this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                                        }
                                    });

                                    break;

                                case 5:

                                    final TireSensor macSensor = (TireSensor) adapter.getItem(selectedPosition);

                                    ProgressHelper.dismiss();

                                    // Reinstall uses its own duplicate message; a retry switches
                                    // the same captured row again.
                                    AlertHelper.showAlertDefault(SensorListFragment.this.getActivity(), R.string.title_fail, R.string.msg_extraSensorDuplicatedReinstalling, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            installer.switchToTire(adapter.getMacAddresses(), macSensor);
                                            ProgressHelper.show(SensorListFragment.this.getActivity(), R.string.msg_waiting);
                                        }
                                    }, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            SensorListFragment.this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                                        }
                                    });
                                    break;
                            }

                            installer.setMode(3);
                            installer.cancelTimeout();
                            break;
                    }
                }
            }
        };

        // Only categories 3 and 6 reach handleScanResult. Intents with no category, or with any
        // other category, are ignored here.
        scanReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent.hasExtra("category")) {

                    int category = intent.getIntExtra("category", 0);

                    if (category != 0) {

                        if (category == 3 || category == 6) {

                            handleScanResult(intent);
                        }
                    }
                }
            }
        };

        // Redraws the list and the tab status, then reposts itself every refreshSeconds * 1000 =
        // 1000 ms. onResume starts the loop and onPause removes it; the cast requires the hosting
        // activity to be a SensorsTab.
        refreshTask = new Runnable() {

            @Override
            public void run() {

                adapter.notifyDataSetChanged();

                ((SensorsTab) getActivity()).updateTabStatus();

                handler.postDelayed(refreshTask, refreshSeconds * 1000);
            }
        };

        // On connect it takes the service from the local binder and restarts scanning if it has
        // stopped. 100 ms later it calls broadcastLatest, the same call onResume makes directly
        // when already bound after clearing the list.
        scannerConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {

                scanner = ((BTScanner.LocalBinder) service).getService();

                if (!scanner.isScanning()) {
                    scanner.restartScan();
                }

                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        scanner.broadcastLatest();
                    }
                }, 100);


                // onResume reads this flag to choose between calling broadcastLatest and binding
                // again.
                scannerBound = true;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                scannerBound = false;
            }
        };

        // Only tracks the service instance and the bound flag; every use of alarmManager goes
        // through the methods above.
        alarmConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {

                alarmManager = ((XSensorAlarmMng.LocalBinder) service).getService();

                alarmBound = true;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                alarmBound = false;
            }
        };
    }

    /**
     * Records the long-pressed row and trims the inflated menu by status. Status 0 loses every
     * listed action except reinstall. Status 1 loses reinstall and sync, and its toggles are
     * retitled to their current state. Status 5 keeps only sync among the listed actions. Any
     * other status keeps the full menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {

        selectedPosition = ((AdapterView.AdapterContextMenuInfo) info).position;

        selectedSensor = (TireSensor) adapter.getItem(selectedPosition);

        MenuInflater inflater = getActivity().getMenuInflater();

        menu.setHeaderTitle(selectedSensor.tireName);

        inflater.inflate(R.menu.cntx_tiresensor, menu);

        switch (selectedSensor.status) {

            case 0:

                menu.removeItem(R.id.tiresensor_clearmemory);
                menu.removeItem(R.id.tiresensor_disable);
                menu.removeItem(R.id.tiresensor_disablealert);
                menu.removeItem(R.id.tiresensor_gaugepressure);
                menu.removeItem(R.id.tiresensor_release);
                menu.removeItem(R.id.tiresensor_setting);
                menu.removeItem(R.id.tiresensor_sync);

                break;

            case 1:

                menu.removeItem(R.id.tiresensor_reinstall);
                menu.removeItem(R.id.tiresensor_sync);

                if (Application.getPreferences().getBoolean("GAUGEPRESSURE", false)) {
                    menu.findItem(R.id.tiresensor_gaugepressure).setTitle(getActivity().getString(R.string.menu_tiresensor_disablegaugepressure));
                } else {
                    menu.findItem(R.id.tiresensor_gaugepressure).setTitle(getActivity().getString(R.string.menu_tiresensor_enablegaugepressure));
                }

                // Mode 1 is shown as alerts turned off, so the item offers to turn them back on.
                if (selectedSensor.mode != null && selectedSensor.mode.intValue() == 1) {
                    menu.findItem(R.id.tiresensor_disablealert).setTitle(getActivity().getString(R.string.menu_tiresensor_enablealert));
                } else {
                    menu.findItem(R.id.tiresensor_disablealert).setTitle(getActivity().getString(R.string.menu_tiresensor_disablealert));
                }
                break;

            case 5:

                menu.removeItem(R.id.tiresensor_clearmemory);
                menu.removeItem(R.id.tiresensor_disable);
                menu.removeItem(R.id.tiresensor_disablealert);
                menu.removeItem(R.id.tiresensor_gaugepressure);
                menu.removeItem(R.id.tiresensor_reinstall);
                menu.removeItem(R.id.tiresensor_release);
                menu.removeItem(R.id.tiresensor_setting);

                break;

            default:
                break;
        }

        // Without the OWNERSHIP flag for this air pair, every action that changes the sensor
        // (disable, reinstall, release, settings, sync) is removed. Clearing memory and the two
        // toggles stay available.
        if (!Application.getPreferences().getBoolean(airPair + "OWNERSHIP", false)) {

            if (menu.findItem(R.id.tiresensor_disable) != null) {
                menu.removeItem(R.id.tiresensor_disable);
            }

            if (menu.findItem(R.id.tiresensor_reinstall) != null) {
                menu.removeItem(R.id.tiresensor_reinstall);
            }

            if (menu.findItem(R.id.tiresensor_release) != null) {
                menu.removeItem(R.id.tiresensor_release);
            }

            if (menu.findItem(R.id.tiresensor_setting) != null) {
                menu.removeItem(R.id.tiresensor_setting);
            }

            if (menu.findItem(R.id.tiresensor_sync) != null) {
                menu.removeItem(R.id.tiresensor_sync);
            }
        }
    }

    /**
     * Clears any previous items and inflates the add-sensor menu only for owners of this air pair.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        menu.clear();

        if (Application.getPreferences().getBoolean(airPair + "OWNERSHIP", false)) {

            inflater.inflate(R.menu.tab_sensorlisttab, menu);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_sensorlist, container, false);

        listView = (ListView) rootView.findViewById(R.id.sensorListView);

        listView.setAdapter(adapter);

        // Needed so onCreateOptionsMenu and onOptionsItemSelected are called for this fragment.
        setHasOptionsMenu(true);

        listView.setLongClickable(true);

        // Builds the list dialog from resource arrays chosen by status and ownership, and replaces
        // the toggle labels at fixed indexes. The choice is dispatched by comparing label text
        // with string resources, so array entries must match those strings exactly and the fixed
        // indexes must hold the toggles in each array.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

                selectedPosition = position;
                selectedSensor = (TireSensor) adapter.getItem(selectedPosition);

                String[] items = new String[6];

                switch (selectedSensor.status) {

                    case 0:

                        if (Application.getPreferences().getBoolean(airPair + "OWNERSHIP", false)) {
                            items = getResources().getStringArray(R.array.extra_tire_menu_disable);
                        } else {
                            items = getResources().getStringArray(R.array.extra_tire_menu_notOwner);
                        }

                        break;

                    case 1:

                        boolean isOn = Application.getPreferences().getBoolean("GAUGEPRESSURE", false);
                        boolean isOwner = Application.getPreferences().getBoolean(airPair + "OWNERSHIP", false);

                        if (!isOwner) {
                            items = getResources().getStringArray(R.array.extra_tire_menu_notOwner);

                            // In the non-owner array the gauge toggle sits at index 1; in the
                            // owner's active array it sits at index 2.
                            if (isOn) {
                                items[1] = getActivity().getString(R.string.menu_tiresensor_disablegaugepressure);
                            } else {
                                items[1] = getActivity().getString(R.string.menu_tiresensor_enablegaugepressure);
                            }

                        } else {
                            items = getResources().getStringArray(R.array.extra_tire_menu_activate);

                            if (isOn) {
                                items[2] = getActivity().getString(R.string.menu_tiresensor_disablegaugepressure);
                            } else {
                                items[2] = getActivity().getString(R.string.menu_tiresensor_enablegaugepressure);
                            }
                        }

                        // Mode 1 means alerts are off, matching the context menu's titles.
                        boolean isDisabled = (selectedSensor.mode != null && selectedSensor.mode.intValue() == 1);

                        // The alert toggle is at index 2 for non-owners and at index 3 for owners,
                        // one after the gauge toggle in each array.
                        if (!Application.getPreferences().getBoolean(airPair + "OWNERSHIP", false)) {
                            if (isDisabled) {
                                items[2] = getActivity().getString(R.string.menu_tiresensor_enablealert);
                            } else {
                                items[2] = getActivity().getString(R.string.menu_tiresensor_disablealert);
                            }
                        } else {
                            if (isDisabled) {
                                items[3] = getActivity().getString(R.string.menu_tiresensor_enablealert);
                            } else {
                                items[3] = getActivity().getString(R.string.menu_tiresensor_disablealert);
                            }
                        }


                        break;

                    case 5:

                        if (Application.getPreferences().getBoolean(airPair + "OWNERSHIP", false)) {
                            items = getResources().getStringArray(R.array.extra_tire_menu_tobeSync);
                        } else {
                            items = getResources().getStringArray(R.array.extra_tire_menu_notOwner);
                        }

                        break;

                    default:
                        break;
                }

                final String[] menuItems = items;

                ListDialog.showList(selectedSensor.tireName, items, 0, getActivity(), new ListDialog.ItemSelectListener() {

                    @Override
                    public void onItemSelected(int requestCode, final int choice) {

                        // Each branch mirrors the context menu action with the same label, so
                        // changes to one should be made in both.
                        if (menuItems[choice].equals(getString(R.string.menu_tiresensor_setting))) {

                            AddSensorDialogFragment addSensor = new AddSensorDialogFragment(SensorListFragment.this);
                            addSensor.showSensorDialog(getFragmentManager(), "Add Sensor", selectedSensor);

                        } else if (menuItems[choice].equals(getString(R.string.menu_tiresensor_clearmemory))) {

                            selectedSensor.pressure = null;
                            selectedSensor.temprature = null;

                            adapter.notifyDataSetChanged();

                            SensorListFragment.this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

                        } else if (menuItems[choice].equals(getString(R.string.menu_tiresensor_enablegaugepressure))
                                || menuItems[choice].equals(getString(R.string.menu_tiresensor_disablegaugepressure))) {

                            boolean isOn = Application.getPreferences().getBoolean("GAUGEPRESSURE", false);

                            Application.getPreferencesEditor().putBoolean("GAUGEPRESSURE", !isOn).commit();

                            SensorListFragment.this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

                        } else if (menuItems[choice].equals(getString(R.string.menu_tiresensor_disablealert))
                                || menuItems[choice].equals(getString(R.string.menu_tiresensor_enablealert))) {

                            if (selectedSensor.mode != null && selectedSensor.mode.intValue() == 1) {
                                selectedSensor.mode = 0;
                            } else {
                                selectedSensor.mode = 1;
                            }

                            try {

                                selectedSensor.updateAndNotify(true);

                                adapter.notifyDataSetChanged();

                                CloudSyncTask.run();

                                if (alarmBound) {
                                    alarmManager.storeSensor(selectedSensor);
                                }

                                SensorListFragment.this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

                            } catch (SQLException e) {
                                Logger2.logException(e);
                                e.printStackTrace();
                            }


                        } else if (menuItems[choice].equals(getString(R.string.menu_tiresensor_sync))) {

                            AlertDialogs.showAlertDialog(getActivity(), R.string.title_extraSensorSync, R.string.msg_extraSensorSync, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    installer.startForSensor(selectedSensor);

                                    ProgressHelper.show(SensorListFragment.this.getActivity(), R.string.msg_waiting);
                                }
                            });

                        } else if (menuItems[choice].equals(getString(R.string.menu_tiresensor_reinstall))) {

                            AlertDialogs.showAlertDialog(getActivity(), R.string.title_extraSensorInstallation, R.string.msg_extraSensorReinstall, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    installer.switchToTire(adapter.getMacAddresses(), selectedSensor);

                                    ProgressHelper.show(SensorListFragment.this.getActivity(), R.string.msg_waiting);
                                }
                            });

                        } else if (menuItems[choice].equals(getString(R.string.menu_tiresensor_release))) {

                            AlertDialogs.showAlertDialog(getActivity(), R.string.title_extraSensorReleased, R.string.msg_extraSensorLookForRelease, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    installer.startForMac(selectedSensor.macAddr);

                                    ProgressHelper.show(SensorListFragment.this.getActivity(), R.string.msg_waiting);
                                }
                            });

                        } else if (menuItems[choice].equals(getString(R.string.menu_tiresensor_disable))) {

                            AlertHelper.showAlertTextDefault(getActivity().getString(R.string.title_warning), String.format(getActivity().getString(R.string.msg_exraSensorDisabling), selectedSensor.tireName), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    TireSensor t = (TireSensor) adapter.getItem(selectedPosition);

                                    t.status = 0;

                                    try {
                                        t.updateAndNotify(true);

                                        adapter.notifyDataSetChanged();

                                        if (alarmBound) {
                                            alarmManager.storeSensor(selectedSensor);
                                        }

                                        SensorListFragment.this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

                                    } catch (SQLException e) {
                                        Logger2.logException(e);
                                        e.printStackTrace();
                                    }

                                }
                            }, null);
                        }

                    }
                });

                // Returning false leaves the long press unconsumed, so other long-press handling
                // on the list still runs.
                return false;
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Add locks orientation and opens an empty AddSensorDialogFragment, which later calls add() or
     * cancel(). Home behaves like the back key. Every item is reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.sensor_add) {

            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

            AddSensorDialogFragment addSensor = new AddSensorDialogFragment(this);
            addSensor.show(getFragmentManager(), "Add Sensor");

        } else if (item.getItemId() == android.R.id.home) {

            getActivity().onBackPressed();
        }

        return true;
    }

    /**
     * Undoes onResume: unregisters the receivers, turns scan logging off, stops the refresh loop
     * and unbinds each bound service, so no callback touches the activity while paused.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (receiversRegistered) {

            getActivity().unregisterReceiver(stateReceiver);

            getActivity().unregisterReceiver(scanReceiver);

            receiversRegistered = false;
        }

        // The API level decides which scanner class's logging flag is used; onResume makes the
        // same choice when turning it on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            TireScanCallback.logEnabled = false;
        } else {
            BleScanner.logAll = false;
        }

        handler.removeCallbacks(refreshTask);

        if (scannerBound) {
            getActivity().unbindService(scannerConnection);
            scannerBound = false;
        }

        if (alarmBound) {

            getActivity().unbindService(alarmConnection);

            alarmBound = false;
        }
    }

    /**
     * Re-attaches everything for the visible screen. It sets the app context, registers the
     * receivers, clears the list and asks the scanner to broadcast again, binds the services,
     * starts the refresh loop, starts a sync and recomputes the altitude offset.
     */
    @Override
    public void onResume() {
        super.onResume();

        Application.setContext(getActivity());

        // When BaseActivity reports missing permissions, the system request to enable Bluetooth is
        // launched.
        if (!((BaseActivity) getActivity()).hasAllPermissions()) {
            startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
        }

        if (!receiversRegistered) {

            IntentFilter filter = new IntentFilter();
            filter.addAction("com.norrarix.tire.scan");

            registerAppReceiver(stateReceiver, filter);
            registerAppReceiver(scanReceiver, filter);

            receiversRegistered = true;
        }

        // The list is emptied on every resume; rows come back as reading broadcasts pass through
        // handleScanResult.
        adapter.clearSensors();

        // If the scanner is already connected it is asked directly; otherwise binding leads to
        // onServiceConnected, which makes the same call 100 ms after connecting.
        if (scannerBound) {
            scanner.broadcastLatest();
        } else {
            Intent scanIntent = new Intent(getActivity().getApplicationContext(), BTScanner.class);
            getActivity().bindService(scanIntent, scannerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!alarmBound) {
            Intent alarmIntent = new Intent(getActivity().getApplicationContext(), XSensorAlarmMng.class);
            getActivity().bindService(alarmIntent, alarmConnection, Context.BIND_AUTO_CREATE);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            TireScanCallback.logEnabled = true;
        } else {
            BleScanner.logAll = true;
        }

        // post runs the first refresh right away; the task then reposts itself every second.
        handler.post(refreshTask);

        // trigger sync task
        CloudSyncTask.run();

        // The stored ALTITUDE value (0 if unset) is turned into a pressure offset only while gauge
        // pressure is enabled.
        if (Application.getPreferences().getBoolean("GAUGEPRESSURE", false)) {
            altitudeOffset = TireStatus.decodePressure(Application.getPreferences().getInt("ALTITUDE", 0));
        } else {
            altitudeOffset = 0;
        }

        // Both services are bound here with the same connections as above, whatever the bound
        // flags say. The flags are set by the connection callbacks, and onPause unbinds each
        // connection once.
        Intent scanIntent = new Intent(getActivity().getApplicationContext(), BTScanner.class);
        Intent alarmIntent = new Intent(getActivity().getApplicationContext(), XSensorAlarmMng.class);

        getActivity().bindService(scanIntent, scannerConnection, Context.BIND_AUTO_CREATE);
        getActivity().bindService(alarmIntent, alarmConnection, Context.BIND_AUTO_CREATE);
    }
}
