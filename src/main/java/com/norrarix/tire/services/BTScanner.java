/*
 * Runs the Bluetooth LE scan for tire sensors as a started and bound service. It uses
 * TireScanCallback with the Lollipop scanner API, or BleScanner with the older startLeScan API.
 * restartScan reloads the chosen callback's sensors and passes the callback to startScan, which
 * checks Bluetooth, the suspend flag and the sensor list before it starts. stateReceiver handles
 * scan-control broadcasts: state 0 stops and syncs the scan, hands off to the callback's connect
 * method and suspends new scans until a resume state arrives. The static instance and callback
 * fields let other code reach the running scan.
 */
package com.norrarix.tire.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.util.Log;

import com.norrarix.tire.activities.BaseActivity;
import com.norrarix.tire.bluetooth.AirpairScanner;
import com.norrarix.tire.bluetooth.BleScanner;
import com.norrarix.tire.bluetooth.ConnectingScanCallback;
import com.norrarix.tire.bluetooth.NonPlusScanCallback;
import com.norrarix.tire.bluetooth.TireScanCallback;
import com.norrarix.tire.data.Incar;
import com.norrarix.tire.internet.CloudSyncTask;
import com.norrarix.tire.receivers.DailyAlarmBroadcast;
import com.norrarix.tire.utils.Application;
import com.norrarix.tire.utils.DeviceUtils;
import com.norrarix.tire.utils.Logger2;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BTScanner extends Service {

    //Statics
    public static final String TAG = "BTScanner";
    /**
     * Set in onCreate; FoboService reads it to restart, stop and sync the scan.
     */
    public static BTScanner instance;
    /**
     * Replaced on every startScan call, even when that call returns before scanning, so later
     * stop, sync and connect calls target it.
     */
    public static BluetoothAdapter.LeScanCallback currentCallback;
    /**
     * Only set after a start got through. startScan reads it to decide whether a scan already
     * running may be started again.
     */
    public static BluetoothAdapter.LeScanCallback lastCallback;

    //Fields
    private final IBinder binder = new LocalBinder();
    /**
     * Created in onCreate on Lollipop and later. Exactly one of leCallback and legacyCallback is
     * non-null, matching the branch that restartScan takes.
     */
    private TireScanCallback leCallback;
    private BleScanner legacyCallback;
    /**
     * Fetched lazily by startScan or onStartCommand. While it is null, stopScan skips the stop
     * calls.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Set when stateReceiver hands off to a connect; while true, startScan returns at once.
     * States 11, 7, 12, 17 and 18 clear it.
     */
    private boolean scanSuspended = false;
    /**
     * True from a successful startScan until stopScan. Read by startScan and by FoboService's
     * reviver.
     */
    private boolean scanning = false;
    private HandlerThread thread;
    /**
     * Rebuilt by restartScan from the callback's known addresses. A direct startScan with a
     * TireScanCallback reuses whatever list the last restartScan left.
     */
    private List<ScanFilter> scanFilters = new ArrayList<>();

    //Statics
    private static IntentFilter createStateFilter() {
        // Matches only the app's own scan-control action, which stateReceiver handles.
        final IntentFilter stateFilter = new IntentFilter();
        stateFilter.addAction("com.norrarix.tire.scan");
        return stateFilter;
    }

    private void scheduleDailyAlarm() {
        Logger2.info(TAG, "StoreSensorDataSchedule");
        // The explicit component and package confine the alarm's broadcast to DailyAlarmBroadcast
        // in this app.
        Intent intent = new Intent(this, DailyAlarmBroadcast.class);
        intent.setPackage(this.getPackageName());
        PendingIntent update = PendingIntent.getBroadcast(this, 1, intent, 0);
        // The same request code and intent give the same PendingIntent, so a later call replaces
        // this alarm rather than adding one.
        AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        // First trigger at 15 minutes of elapsed time, then repeat every 12 hours
        manager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, android.os.SystemClock.elapsedRealtime() + 15 * 60000, AlarmManager.INTERVAL_HALF_DAY, update);
    }

    //Public Methods
    public void restartScan() {
        BluetoothAdapter.LeScanCallback callback;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Sensor configuration is reloaded on each restart so that a scan after a settings
            // change uses the current sensor list. Each known address becomes one filter, so the
            // newer API reports only those devices.
            leCallback.loadConfiguration();
            scanFilters.clear();
            for (String address : leCallback.getKnownAddresses()) {
                scanFilters.add(new ScanFilter.Builder().setDeviceAddress(address).build());
            }
            callback = leCallback;
        } else {
            legacyCallback.loadSensors();
            callback = legacyCallback;
        }

        // startScan may still refuse, for example while scanSuspended is set.
        this.startScan(callback);
    }

    /**
     * Starts scanning with the given callback unless a connect has suspended scanning. Any
     * exception inside, such as one from a missing adapter, is logged and stops the service.
     */
    public void startScan(BluetoothAdapter.LeScanCallback callback) {
        Logger2.info(TAG, "startScanTimer");
        Log.e("State startScanTimer", "" + scanSuspended);
        if (scanSuspended) {
            return;
        }

        try {
            currentCallback = callback;
            // Returns without scanning if the device lacks BLE or Bluetooth is off. It also
            // returns if a scan is running and lastCallback is neither a BleScanner nor a
            // TireScanCallback; when lastCallback is one of those, the scan is started again.
            if (!DeviceUtils.hasBluetoothLe() || !DeviceUtils.isBluetoothEnabled() || !(!isScanning() || isScanning() && lastCallback != null && (lastCallback instanceof BleScanner || lastCallback instanceof TireScanCallback))) {
                return;
            }

            // A callback with no sensors to watch stops the whole service rather than scanning
            // nothing.
            if (currentCallback instanceof BleScanner) {
                if (((BleScanner) currentCallback).hasNoAirpairs()) {
                    stopSelf();
                    return;
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && currentCallback instanceof TireScanCallback && ((TireScanCallback)currentCallback).hasNoAirpairs()) {
                stopSelf();
                return;
            }

            // The adapter is looked up once. If the system returns no BluetoothManager, the
            // adapter stays null and the start call below throws into the catch.
            if (bluetoothAdapter == null) {
                BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                if (bluetoothManager != null) {
                    bluetoothAdapter = bluetoothManager.getAdapter();
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && currentCallback instanceof TireScanCallback) {
                Logger2.info("NewScan", "Start.");
                ScanSettings.Builder scanSettings = new ScanSettings.Builder();
                // Low-latency mode, combined with the address filters built by restartScan.
                scanSettings.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);

                ScanSettings settings = scanSettings.build();

                if (bluetoothAdapter.isEnabled()) {
                    bluetoothAdapter.getBluetoothLeScanner().startScan(scanFilters, settings, (TireScanCallback) currentCallback);
                }
            } else {
                Logger2.info("OldScan", "Start.");
                // On Lollipop and later, every callback that is not a TireScanCallback also goes
                // through the legacy API.
                bluetoothAdapter.startLeScan(currentCallback);
            }

            lastCallback = currentCallback;

            scanning = true;
            Logger2.info(TAG, "startScanTimer success");
        } catch (Exception e) {
            Logger2.logException(e);
            e.printStackTrace();
            stopSelf();
        }
    }

    /**
     * Forwards clearAirpair for one airpair to whichever callback type is current. Any other
     * callback, or none, is ignored.
     */
    public void notifyCallback(String airpair) {
        if (currentCallback instanceof BleScanner) {
            ((BleScanner) currentCallback).clearAirpair(airpair);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && currentCallback instanceof TireScanCallback) {
            ((TireScanCallback)currentCallback).clearAirpair(airpair);
        }
    }

    /**
     * Syncs the callback's readings first, passing sync through. It then clears scanning and stops
     * the scan through the same API that startScan used, chosen by the callback's type. With no
     * adapter yet, only the sync and the flag reset happen.
     */
    public void stopScan(boolean sync) {
        Logger2.info(TAG, "stopScanTimer");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && currentCallback instanceof TireScanCallback) {
            ((TireScanCallback) currentCallback).syncToDatabase(sync);
        } else if (currentCallback instanceof BleScanner) {
            ((BleScanner) currentCallback).syncSensors(sync);
        }

        scanning = false;

        if (bluetoothAdapter != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && currentCallback instanceof TireScanCallback) {
                Logger2.info("NewScan", "Stop.");
                if (bluetoothAdapter.isEnabled()) {
                    bluetoothAdapter.getBluetoothLeScanner().stopScan((TireScanCallback) currentCallback);
                }
            } else {
                Logger2.info("OldScan", "Stop.");
                bluetoothAdapter.stopLeScan(currentCallback);
            }
        }
    }

    /**
     * Re-sends every cached intent that the current callback's class keeps in its static map,
     * skipping null entries. Intents with category 3 are also logged with their airpair and
     * pressure.
     */
    public void broadcastLatest() {
        Logger2.logWtf(TAG, "BroadcastLastest");
        if (currentCallback instanceof BleScanner) {
            HashMap<String, Intent> map = BleScanner.getPendingIntents();
            for (String key : map.keySet()) {
                if (map.get(key) == null) continue;

                Intent intent = map.get(key);
                if (intent.hasExtra("category") && intent.getIntExtra("category", 0) == 3) {
                    Logger2.logWtf(intent.getStringExtra("airpair"), String.valueOf(intent.getIntExtra("pressure", 0)));
                }

                sendBroadcast(map.get(key));
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && currentCallback instanceof TireScanCallback) {
            HashMap<String, Intent> intents = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) intents = TireScanCallback.getIntents();

            for (String key : intents.keySet()) {
                if (intents.get(key) == null) continue;

                Intent intent = intents.get(key);
                if (intent.hasExtra("category") && intent.getIntExtra("category", 0) == 3) {
                    Logger2.logWtf(intent.getStringExtra("airpair"), String.valueOf(intent.getIntExtra("pressure", 0)));
                }

                sendBroadcast(intents.get(key));
            }
        }
    }

    /**
     * Runs the callback's sync with true before loading the Incar by airpair, then calls
     * pushToMaster and a cloud sync. A database error is logged and ends the call; if no Incar
     * matches, nothing more happens.
     */
    public void uploadIncar(String airpair) {
        if (currentCallback instanceof BleScanner) {
            ((BleScanner) currentCallback).syncSensors(true);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && currentCallback instanceof  TireScanCallback) {
            ((TireScanCallback) currentCallback).syncToDatabase(true);
        }

        Incar incar;
        try {
            incar = Incar.getOneAndNotify("airpair", airpair, true);
        } catch (SQLException e) {
            Logger2.logException(e);
            e.printStackTrace();
            Logger2.error(TAG, "Getting incar failed. Exception: " + e.getMessage());
            return;
        }

        if (incar != null) {
            incar.pushToMaster();
            CloudSyncTask.run();
        }
    }

    public boolean isScanning() {
        return this.scanning;
    }

    //Overrides
    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        thread = new HandlerThread("BTScan", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        // From API 33 the receiver is registered as not exported. On earlier versions it accepts
        // only senders holding BaseActivity.BROADCAST_PERMISSION.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(stateReceiver, createStateFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(stateReceiver, createStateFilter(), BaseActivity.BROADCAST_PERMISSION, null);
        }
        scheduleDailyAlarm();

        instance = this;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            leCallback = new TireScanCallback();
        } else {
            legacyCallback = new BleScanner();
        }
    }

    @Override
    public void onDestroy() {
        Logger2.info(TAG, "onDestroy");

        // Stops with a final sync before unregistering stateReceiver and ending the thread.
        this.stopScan(true);

        unregisterReceiver(stateReceiver);
        thread.quit();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Only a start command that finds the adapter unset starts a scan. startScan also sets
        // the adapter, so later commands fall through.
        if (this.bluetoothAdapter == null) {
            BluetoothManager bluetoothManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager != null) {
                this.bluetoothAdapter = bluetoothManager.getAdapter();
            }

            // When the app is in the background and no shared context is set, this service becomes
            // the Application context, so later Application.getContext calls get one.
            boolean isFg = DeviceUtils.AppState.isAppInForeground();
            if (!isFg && Application.getContext() == null) {
                Application.setContext(this);
            }

            this.restartScan();
        }

        // The system does not recreate the service after killing it; FoboService's reviver starts
        // it again.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Logger2.info(TAG, "onTaskRemoved");

        // Only stops the scan with a sync; the service itself keeps running.
        this.stopScan(true);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    //Receivers
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without a state extra are ignored.
            if (intent.hasExtra("state")) {
                int state = intent.getIntExtra("state", -1);
                Logger2.info(TAG, "STATE:" + state);
                // State 0 stops the scan with a sync and hands control to a connect on the current
                // callback. scanSuspended is set before each connect, so startScan calls made
                // during the connect return at once.
                if (state == 0) {
                    stopScan(true);

                    int dataType = intent.getIntExtra("category", -1);
                    int action = intent.getIntExtra("action", -1);
                    Logger2.info(TAG, "ACTION:" + action);

                    // Category 1 tries AirpairScanner, then BleScanner, then TireScanCallback. If
                    // none matches, the scan stays stopped without suspension.
                    switch (dataType) {
                        case 1:
                            if (currentCallback instanceof AirpairScanner) {
                                scanSuspended = true;
                                ((AirpairScanner)currentCallback).connect();
                                return;
                            } else if (currentCallback instanceof BleScanner) {
                                scanSuspended = true;
                                ((BleScanner)currentCallback).connect();
                                return;
                            }

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && currentCallback instanceof TireScanCallback) {
                                scanSuspended = true;
                                ((TireScanCallback)currentCallback).connectGatt();
                                return;
                            }

                            return;
                        default:
                            // Any other category connects through a cast. The current callback
                            // must be a NonPlusScanCallback when action is 9 and a
                            // ConnectingScanCallback otherwise, or the cast throws.
                            if (action == 9) {
                                scanSuspended = true;
                                ((NonPlusScanCallback)currentCallback).connect();
                                return;
                            }

                            scanSuspended = true;
                            ((ConnectingScanCallback) currentCallback).connect();
                            break;
                    }
                    return;
                }
                // Any other state, including -1 for a missing value, is ignored.
                if (state != 11 && state != 7 && state != 12 && state != 17 && state != 18) {
                    return;
                }
                scanSuspended = false;
                Log.e("State Fail", "" + scanSuspended);
                // Scanning resumes only with a TireScanCallback on Lollipop and later, or with a
                // BleScanner. Any other callback stays stopped with the flag cleared.
                if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || !(currentCallback instanceof TireScanCallback))) {
                    if (!(currentCallback instanceof BleScanner)) {
                        return;
                    }
                }
                restartScan();
            }
        }
    };

    /**
     * Gives clients bound in this process the service object itself.
     */
    public class LocalBinder extends Binder {
        public BTScanner getService() {
            return BTScanner.this;
        }
    }
}
