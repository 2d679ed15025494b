/*
 * Relays tire sensor readings from in-app broadcasts to connected Wear devices through the
 * Wearable Data and Message APIs. onCreate builds the broadcast receiver and starts connecting the
 * GoogleApiClient, but the receiver is only registered in onConnected, right before refreshAll
 * runs. refreshAll copies cars and sensors from FoboService.instance into incars and
 * sensorsByAirpair, which findIncar and findSensor search and the receiver then updates in place.
 * Each accepted broadcast updates one Sensor, republishes the car list with a status code per car
 * and writes that sensor to a "/sensor/<airpair>/<tirePos>" data item.
 */
package com.norrarix.tire.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.norrarix.tire.R;
import com.norrarix.tire.activities.BaseActivity;
import com.norrarix.tire.bluetooth.BleScanner;
import com.norrarix.tire.bluetooth.TireScanCallback;
import com.norrarix.tire.data.Incar;
import com.norrarix.tire.data.Sensor;
import com.norrarix.tire.utils.Application;
import com.norrarix.tire.utils.ConversionFormulas;
import com.norrarix.tire.utils.DeviceUtils.TimeUtils;
import com.norrarix.tire.utils.Logger2;
import com.norrarix.tire.utils.TireStatus;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WearService extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    /**
     * Set in onCreate and cleared in onDestroy, so null means the service is not running.
     */
    public static WearService instance;
    /**
     * Read from preferences on every sensor broadcast, keyed by the broadcast's macAddr; -1 when
     * absent, in which case formatPressure does not add altitudeOffset.
     */
    float referencePressure;
    /**
     * Airpair of the latest broadcast; formatPressure keys its ISPLUS preference on this value
     * rather than on the sensor passed to sendSensor.
     */
    String currentAirpair;

    /**
     * Replaced only by refreshAll and only while FoboService is running; otherwise the previous
     * list is kept.
     */
    private List<Incar> incars = new ArrayList<>();
    private HashMap<String, List<Sensor>> sensorsByAirpair;
    private String tempUnitSymbol;
    private GoogleApiClient apiClient;
    private HashMap<String, PutDataMapRequest> pendingRequests;
    /**
     * One request for the fixed "/incar" path, reused so that each sendIncarList overwrites the
     * same data item.
     */
    private PutDataMapRequest incarRequest;
    private BroadcastReceiver receiver;
    /**
     * Time of the last category 1 broadcast per airpair, compared against the 900 gap that
     * triggers a driving message.
     */
    private HashMap<String, Long> lastReadTimes;
    /**
     * Written by sendDrivingStatus; the receiver only checks whether an entry exists.
     */
    private HashMap<String, Long> drivingTimes;
    /**
     * Recomputed on each sensor broadcast: the decoded ALTITUDE preference when GAUGEPRESSURE is
     * on, else 0.
     */
    private float altitudeOffset;


    @Override
    public void onCreate() {
        super.onCreate();
        WearService.instance = this;
        lastReadTimes = new HashMap<>();
        drivingTimes = new HashMap<>();
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                long now = TimeUtils.getUnixTime();
                currentAirpair = intent.getStringExtra("airpair");
                switch(intent.getIntExtra("category", 0)) {
                    default:
                        return;
                    case 1:
                        // A driving message goes out when this car has no driving entry, has no
                        // previous read, or its last read is more than 900 older (last read 1000,
                        // now 1901 gives 901, so it is sent), and only while FoboService runs and
                        // the data is not from memory.
                        if((drivingTimes.get(currentAirpair) == null ||
                                lastReadTimes.get(currentAirpair) == null ||
                                now - lastReadTimes.get(currentAirpair) > 900) &&
                                FoboService.instance != null && !intent.getBooleanExtra("frommemory", false)) {
                            if(findIncar(currentAirpair) != null) {
                                sendDrivingStatus(currentAirpair, findIncar(currentAirpair).name);
                            }
                        }
                        // Stamped on every category 1 broadcast, sent or not, so the gap is always
                        // measured from the most recent read.
                        lastReadTimes.put(currentAirpair, now);
                        // fall through: category 1 also carries sensor data
                    case 4:
                    case 2:
                        // A missing sensor extra yields -1, and ids of 0 or below are skipped.
                        if(intent.getIntExtra("sensor", -1) > 0) {
                            Sensor s = findSensor(currentAirpair, intent.getIntExtra("sensor", -1));
                            // Tires not loaded by refreshAll are dropped without any update.
                            if(s == null) return;
                            TireStatus tpaStatus = new TireStatus();
                            tpaStatus.setIntent(intent);

                            // Status 0 is left unchanged; otherwise a fault alert wins with 2,
                            // then level 1, overheating or category four give 3, and anything else
                            // gives 1.
                            if(s.status != 0) {
                                if (tpaStatus.isFaultAlert()) {
                                    s.status = 2;
                                } else s.status = tpaStatus.checkLevel1() || tpaStatus.isOverheated() ||
                                        tpaStatus.isCategoryFour() ? 3 : 1;
                            }
                            // When the extra is absent the previous pressure is kept.
                            if(intent.getIntExtra("pressure", -1) != -1) {
                                s.pressure = intent.getIntExtra("pressure", -1);
                            }
                            altitudeOffset = Application.getPreferences().getBoolean("GAUGEPRESSURE", false) ?
                                    TireStatus.decodePressure(Application.getPreferences().getInt("ALTITUDE", 0)) : 0;
                            // Readings of 10 or below are shown as 0, so 8 becomes 0.
                            if(s.pressure <= 10) s.pressure = 0;
                            referencePressure =
                                    Application.getPreferences().getFloat(intent.getStringExtra("macAddr") + "REFERENCEPRESSURE", -1);
                            if(intent.getIntExtra("temperature", -1) != -1) {
                                // The extra carries an offset of 50, so 75 is stored as 25;
                                // formatTemperature adds the 50 back before converting.
                                s.temprature = intent.getIntExtra("temperature", -1) - 50;
                            }
                            if(intent.getLongExtra("lastreadtime", -1) != -1) {
                                s.btrReadOn = intent.getLongExtra("lastreadtime", -1);
                            }
                            if(intent.getIntExtra("battery", -1) != -1) {
                                s.btrReadLevel = tpaStatus.getBatteryLevel();
                            }
                            // The car list is rebuilt on each update because every car's status
                            // code comes from the latest scan intents.
                            sendIncarList();
                            sendSensor(s);
                        }
                }
            }
        };
        apiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Wearable.API)
                .build();
        // Connection is asynchronous; onConnected or onConnectionFailed follows.
        apiClient.connect();


        pendingRequests = new HashMap<>();
        incarRequest = PutDataMapRequest.create("/incar");
        // The tempUnit preference indexes the tempUnit string array; setTempUnitSymbol can replace
        // the symbol later.
        tempUnitSymbol = getResources().getStringArray(R.array.tempUnit)[Application.getPreferences().getInt("tempUnit", 0)];

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system does not recreate this service after killing it.
        return Service.START_NOT_STICKY;
    }


    @Override
    public void onConnected(Bundle connectionHint) {
        Logger2.error("Wear", "Connected to google api.");
        // Registered here instead of in onCreate, so no broadcast is handled before the client can
        // send; newer platforms use a non-exported receiver, older ones a broadcast permission.
        IntentFilter scanFilter = new IntentFilter("com.norrarix.tire.scan");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            WearService.this.registerReceiver(receiver, scanFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            WearService.this.registerReceiver(receiver, scanFilter, BaseActivity.BROADCAST_PERMISSION, null);
        }
        refreshAll();
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Logger2.error("Wear", "Connection to google api failed.");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Unit 0 returns the rounded base value; unit 2 rounds the converted value to the nearest 0.2
     * (32.47 times 5 is 162.35, rounded to 162, divided by 5 gives 32.4), caps it at 87 and shows
     * one decimal; other units show two decimals.
     */
    private String formatPressure(float pressure) {
        boolean isPlus = Application.getPreferences().getBoolean(currentAirpair + "ISPLUS", false);
        if(referencePressure != -1) {
            pressure += altitudeOffset;
        }
        // Without the ISPLUS flag a value rounding to 350 or more is capped at 349; the cap runs
        // before the zero clamp.
        if(!isPlus && Math.round(pressure) >= 350) pressure = 349;
        if (pressure <= 10) pressure = 0;
        int unit = Application.getPreferences().getInt("pressureUnit", 0);
        if (unit==0) return String.valueOf(Math.round(pressure));
        if (unit==2) {
            pressure = (float)Math.round(TimeUtils.evaluateFloat(ConversionFormulas.baseToUnit[unit], pressure) * 5) / 5;
            if (pressure > 87) pressure = 87;
            return String.format("%.1f", pressure);
        }
        return String.format("%.2f", TimeUtils.evaluateFloat(ConversionFormulas.baseToUnit[unit], pressure));
    }

    public String formatTemperature(float temp) {
        int unit = Application.getPreferences().getInt("tempUnit", 0);
        // Adds 50 back so the conversion formula receives the raw broadcast value.
        return TimeUtils.evaluateLong(
                ConversionFormulas.temperatureFormulas[unit], temp + 50) + tempUnitSymbol;
    }


    /**
     * Buckets btrReadLevel: 100 or more gives 4, 75 to 99 gives 3, 50 to 74 gives 2, lower gives
     * 1, so 80 gives 3; a missing sensor or level also gives 4.
     */
    public int getBatteryLevel(String airpair, int tireId) {
        Sensor s = findSensor(airpair, tireId);
        if (s == null) return 4;
        if (s.btrReadLevel == null) return 4;
        int level = s.btrReadLevel;
        if (level >= 100) return 4;
        if (level >= 75) return 3;
        if (level >= 50) return 2;
        return 1;
    }


    /**
     * Linear search returning the first car whose airpair equals the argument, or null.
     */
    public Incar findIncar(String airpair) {
        for(Incar incar : incars) {
            if(incar.airpair.equals(airpair)) {
                return incar;
            }
        }
        return null;
    }


    //刷新传感器Service信息
    public void refreshAll() {
        sensorsByAirpair = new HashMap<>();
        if(FoboService.instance != null) {
            incars = new ArrayList<>();
            for(Incar incar : FoboService.instance.getIncars()) {
                incars.add(incar);
                List<Sensor> sensors =
                        FoboService.instance.getSensorsFor(incar.airpair);
                sensorsByAirpair.put(incar.airpair, sensors);
                for(Sensor sensor : sensorsByAirpair.get(incar.airpair)) {
                    sendSensor(sensor);
                }
            }
        }
        sendIncarList();
        // Restarting the scan and rebroadcasting the latest readings feeds fresh intents into the
        // receiver registered in onConnected.
        if (BTScanner.instance != null) {
            if(!BTScanner.instance.isScanning()) {
                BTScanner.instance.restartScan();
            }
            BTScanner.instance.broadcastLatest();
        }
    }

    //传输传感器的信息
    public void sendSensor(final Sensor sensor) {
        // A sensor with pressure is sent as
        // "tirePos:status:btrReadOn:pressure:temperature:battery", for example
        // "2:1:<time>:230:25°C:3"; one without pressure sends only "tirePos:0:" or "tirePos:-1:".
        if(apiClient.isConnected()) {
            Logger2.info("wear", "Sending sensor " + sensor.airpair + ":" + sensor.tirePos +
                    " information...");
            // The lookup key concatenates airpair and tirePos without a separator; a new request
            // is created at the sensor path when none is stored.
            PutDataMapRequest req = pendingRequests.get(sensor.airpair + sensor.tirePos) == null ?
                    PutDataMapRequest.create("/sensor/" + sensor.airpair + "/" + sensor.tirePos) :
                    pendingRequests.get(sensor.airpair + sensor.tirePos);
            String sensorStr;
            if(sensor.pressure != null) {
                sensorStr = sensor.tirePos + ":" + sensor.status + ":" +
                        sensor.btrReadOn  + ":" +formatPressure(sensor.pressure) +
                        ":" + formatTemperature(sensor.temprature) + ":" + getBatteryLevel(sensor.airpair, sensor.tireId);
            } else {
                sensorStr = sensor.tirePos + ":" + (sensor.status == 0 ? 0 : -1) + ":";
            }
            req.getDataMap().putString("/sensor", sensorStr);
            // The put result is not awaited.
            Wearable.DataApi.putDataItem(apiClient, req.asPutDataRequest());
        } else {
            Logger2.error("wear", "Try to send sensor information while apiClient is not connected.");
        }
    }

    /**
     * Sends "airpair:name" on the "/isDriving" path to each connected node once the node query
     * returns.
     */
    public void sendDrivingStatus(final String airpair, final String name) {
        if(!apiClient.isConnected()) return;
        Logger2.logWtf("wear", "driving " + name);
        // Recorded before the node query completes, so the receiver suppresses repeats even if the
        // send fails.
        drivingTimes.put(airpair, TimeUtils.getUnixTime());
        PendingResult<NodeApi.GetConnectedNodesResult> nodes = Wearable.NodeApi.getConnectedNodes(apiClient);
        nodes.setResultCallback(new ResultCallback<NodeApi.GetConnectedNodesResult>() {
            @Override
            public void onResult(NodeApi.GetConnectedNodesResult node) {
                if (node.getStatus().isSuccess()) {
                    // Wearables are connected
                    for (Node n : node.getNodes()){
                        Wearable.MessageApi.sendMessage(apiClient, n.getId(), "/isDriving", new String(airpair + ":" + name).getBytes());
                    }
                } else {
                    // There was an error
                    Log.wtf("wear", "Error " + node.getStatus().getStatusCode() + ": " + node.getStatus().getStatusMessage());
                }
            }
        });
    }

    /**
     * Matches on tireId, not tirePos, and returns null for an unknown airpair or tire.
     */
    public Sensor findSensor(String airpair, int tireId) {
        if(sensorsByAirpair.get(airpair) == null) return null;
        for(Sensor sensor : sensorsByAirpair.get(airpair)) {
            if(sensor.tireId == tireId) return sensor;
        }
        return null;
    }


    //发送车的表单信息
    public void sendIncarList() {
        if(apiClient.isConnected()) {
            Logger2.debug("Wear", "Update wear.");
            ArrayList<String> incarStrings = new ArrayList<>();
            // One TireStatus is reused across intents by calling setIntent before each check.
            TireStatus tpaStatus = new TireStatus();
            for(Incar incar : incars) {
                boolean emergency = false;
                boolean warning = false;
                // Lollipop and later read the intents kept by TireScanCallback, older versions
                // those kept by BleScanner.
                Iterator it = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? TireScanCallback.getIntents().entrySet().iterator() :
                        BleScanner.getPendingIntents().entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, Intent> item = (Map.Entry<String, Intent>)it.next();
                    Intent intent = item.getValue();
                    if(intent != null && intent.hasExtra("category") && intent.hasExtra("airpair") &&
                            intent.getStringExtra("airpair").equals(incar.airpair)) {
                        tpaStatus.setIntent(intent);
                        switch(intent.getIntExtra("category", 0)) {
                            case 2:
                            case 1:
                                if(tpaStatus.isOverheated() || tpaStatus.checkLevel1() ||
                                        tpaStatus.isFaultAlert()) {
                                    emergency = true;
                                }
                                if(intent.hasExtra("lastreadtime") &&
                                        intent.getLongExtra("lastreadtime", 0) + 200 < TimeUtils.getUnixTime()) {
                                    warning = true;
                                }
                        }
                        // Once both flags are set no later intent can change the code, so the scan
                        // stops early.
                        if(emergency && warning) break;
                    }
                }
                int statusCode = emergency ? 3 : warning ? 2 : 1;
                incarStrings.add(incar.airpair + ":" + incar.name + ":" + statusCode);
            }
            incarRequest.getDataMap().putStringArrayList("/incar", incarStrings);
            Wearable.DataApi.putDataItem(apiClient, incarRequest.asPutDataRequest());
        } else {
            Logger2.error("Wear", "Update wear failed.");
        }
    }

    public void setTempUnitSymbol(String unitSymbol) {
        tempUnitSymbol = unitSymbol;
    }


    @Override
    public void onDestroy() {
        // The receiver is only registered once the client connects, so unregistering can throw
        // here; the exception is ignored.
        try {
            unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // Not registered: the API client never connected.
        }
        apiClient.disconnect();
        instance = null;
        super.onDestroy();
    }

}
