/*
 * Finds one tire sensor by BLE scan through the bound BTScanner service, then opens a GATT session
 * whose callback matches the current mode. Each start method records the mode and a list of MAC
 * addresses. It then calls startScan, which either runs the scan with a 20-second timeout or
 * defers it until the service binding arrives. onLeScan keeps strong advertisements containing
 * FEEE and rejects devices whose address membership conflicts with the mode. For the rest it
 * extracts a 16-byte sensor id, stops the scan and calls connect. Listeners learn the outcome from
 * broadcasts on com.norrarix.tire.scan carrying a state number, and resultSent and sensorFound
 * decide which one stopScan sends.
 */
package com.norrarix.tire.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import com.norrarix.tire.activities.BaseActivity;
import com.norrarix.tire.data.TireSensor;
import com.norrarix.tire.data.User;
import com.norrarix.tire.resources.TireThresholds;
import com.norrarix.tire.services.BTScanner;
import com.norrarix.tire.utils.Application;
import com.norrarix.tire.utils.Logger2;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class TireSensorScanner implements BluetoothAdapter.LeScanCallback
{
    /*
     * Constants
     */
    private static final int MODE_CONNECT_TIRE = 1;
    private static final int MODE_PAIR_SENSOR = 2;
    private static final int MODE_REFRESH = 3;
    private static final int MODE_RELOAD_SENSOR = 4;
    private static final int MODE_RECONNECT_SENSOR = 5;

    /**
     * Digit lookup for toHex, indexed by a nibble value from 0 to 15.
     */
    final private static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /*
     * Fields
     */
    private BTScanner scanService;
    private Context context;
    private Handler handler;
    private ScanTimeout timeoutTask;
    private ServiceConnection connection;
    private BluetoothDevice device;

    /**
     * Set when onLeScan has already broadcast a rejection, so that stopScan does not also send
     * state 13.
     */
    private boolean resultSent = false;
    private boolean serviceBound = false;
    /**
     * Set when a matching sensor is accepted; stopScan then broadcasts state 1 instead of 13.
     */
    private boolean sensorFound = false;
    private boolean scanning = false;
    /**
     * Records a startScan call made before the service was bound; onServiceConnected replays it.
     */
    private boolean pendingStart = false;

    /**
     * One of the MODE_ constants; it selects both the filtering in onLeScan and the callback built
     * in connect, and starts as MODE_REFRESH.
     */
    private int mode;
    /**
     * Addresses checked by onLeScan; depending on the mode, a match either rejects the device or
     * is required.
     */
    private List<String> macAddresses;
    private String sensorKey;
    /**
     * The latest strong advertisement, stored before any filtering and passed to SensorDataGatt
     * for decoding readings.
     */
    private byte[] scanData;
    private int tireId;
    private TireSensor tireSensor;


    /*
     * Constructors
     */
    public TireSensorScanner(Context ctx)
    {
        context = ctx;
        handler = new Handler();
        mode = MODE_REFRESH;

        timeoutTask = new ScanTimeout();

        connection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                serviceBound = true;
                scanService = ((BTScanner.LocalBinder) service).getService();
                // Any scan the service is running is stopped before this class starts its own.
                scanService.stopScan(true);

                if (pendingStart)
                    startScan();
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                serviceBound = false;
            }
        };

        // The context must be an Activity: it is cast here, and again in finalize to unbind.
        Activity activity = (Activity) ctx;
        activity.bindService(new Intent(activity.getApplicationContext(), BTScanner.class), connection, Context.BIND_AUTO_CREATE);
    }

    /*
     * Private methods
     */
    private String toHex(byte[] bytes)
    {
        // Two characters per byte, high nibble first: {0x0F, 0xA0} becomes 0FA0.
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ )
        {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /*
     * Public methods
     */
    public int getMode()
    {
        return mode;
    }

    public void setMode(int scanMode)
    {
        mode = scanMode;
    }

    public void startForSensor(TireSensor sensor)
    {
        tireSensor = sensor;

        mode = MODE_RELOAD_SENSOR;
        // An existing list is cleared in place; if it is a list earlier passed to startForTire or
        // switchToTire, the caller's list is emptied too.
        if (macAddresses != null)
            macAddresses.clear();
        else
            macAddresses = new ArrayList<>();

        macAddresses.add(sensor.macAddr);

        startScan();
    }

    public void startForMac(String macAddr)
    {
        mode = MODE_PAIR_SENSOR;
        if (macAddresses != null)
            macAddresses.clear();
        else
            macAddresses = new ArrayList<>();

        macAddresses.add(macAddr);
        startScan();
    }

    public void startForTire(List<String> addresses, int idTire, TireSensor sensor)
    {
        // Ignored while a scan is running or when the mode is not MODE_REFRESH; only the
        // constructor and setMode set MODE_REFRESH, so a caller must reset the mode before
        // starting another tire scan.
        if (scanning || mode != MODE_REFRESH) return;

        mode = MODE_CONNECT_TIRE;

        // The caller's list is kept by reference, not copied.
        macAddresses = addresses;
        tireId = idTire;
        tireSensor = sensor;

        startScan();
    }

    public void switchToTire(List<String> addresses, TireSensor sensor)
    {
        mode = MODE_RECONNECT_SENSOR;

        macAddresses = addresses;
        tireId = sensor.tireId;
        tireSensor = sensor;
        // the sensor's own address is not treated as already taken
        macAddresses.remove(sensor.macAddr);

        startScan();
    }

    public boolean isScanning()
    {
        return scanning;
    }

    public void connect()
    {
        try
        {
            // Both tire modes build SensorDataGatt with threshold bytes from the sensor, pairing
            // uses PairingGatt, and reload uses SecretWriteGatt; MODE_REFRESH opens no connection.
            // Passing false for autoConnect requests a direct connection.
            if (mode == MODE_CONNECT_TIRE || mode == MODE_RECONNECT_SENSOR)
            {
                device.connectGatt(Application.getContext(), false,
                        new SensorDataGatt(User.getCurrentUser().secretKey, sensorKey, BaseActivity.longsToShortBytes(TireThresholds.computeThresholds(tireSensor)), scanData, tireId));
            }
            else if (mode == MODE_PAIR_SENSOR)
                device.connectGatt(Application.getContext(), false, new PairingGatt(User.getCurrentUser().secretKey, sensorKey));
            else if (mode == MODE_RELOAD_SENSOR)
                device.connectGatt(Application.getContext(), false, new SecretWriteGatt(User.getCurrentUser().secretKey, sensorKey, BaseActivity.longsToShortBytes(TireThresholds.computeThresholds(tireSensor))));
        }
        catch(SQLException e)
        {
            // An SQLException stops the connection attempt after being logged; no broadcast
            // reports it.
            Logger2.error("TireSensorScan.connect()", e.getMessage());
        }
    }

    public void startScan()
    {
        // Cleared on every start so that the broadcast stopScan chooses reflects only this scan.
        resultSent = false;
        sensorFound = false;

        if (serviceBound)
        {
            // Stopping first means the service always starts from a stopped state.
            scanService.stopScan(true);
            scanService.startScan(this);
            // give up on the scan after 20 seconds, counted from this start
            handler.removeCallbacks(timeoutTask);
            handler.postDelayed(timeoutTask, 20000);
            scanning = true;
            pendingStart = false;
        }
        else
        {
            // Not bound yet: onServiceConnected calls startScan again once the binding arrives.
            pendingStart = true;
        }
    }

    public void stopScan()
    {
        // Uses the static BTScanner.instance rather than the bound scanService, and calls
        // restartScan right after stopping.
        BTScanner.instance.stopScan(true);
        BTScanner.instance.restartScan();

        // State 1 follows an accepted sensor. State 13 means the scan ended with nothing accepted
        // and no rejection broadcast, as on a timeout. Nothing is sent when resultSent is set,
        // because onLeScan sends its own message.
        if (sensorFound)
        {
            Intent msg = new Intent("com.norrarix.tire.scan");
            msg.putExtra("state", 1);
            Application.sendBroadcast(msg);
        }
        else if (!resultSent)
        {
            Intent msg = new Intent("com.norrarix.tire.scan");
            msg.putExtra("state", 13);
            Application.sendBroadcast(msg);
        }
        scanning = false;
    }

    public void cancelTimeout()
    {
        // Only removes the pending timeout; a running scan keeps going.
        handler.removeCallbacks(timeoutTask);
    }

    /*
     * Overrides
     */
    @Override
    protected void finalize() throws Throwable
    {
        // The service is unbound only when this object is finalized; an error is logged, and
        // finalization still proceeds.
        try
        {
            ((Activity) context).unbindService(connection);
        }
        catch (Exception e)
        {
            Logger2.error("TireSensorScan.finalize()", e.getMessage());
        }
        finally
        {
            super.finalize();
        }
    }

    @Override
    public void onLeScan(BluetoothDevice newDevice, int rssi, byte[] advertisement)
    {
        // Weak signals are ignored: -70 fails this test and -55 passes.
        if (rssi > -60 )
        {
            // Stored before any further check, so it may hold the advertisement of a device that
            // is then rejected.
            scanData = advertisement;

            String rawData = toHex(advertisement);
            if (rawData.contains("") && rawData.contains("FEEE"))
            {
                // A listed address is rejected with state 15 in the tire modes, and an unlisted
                // one with state 7 in the pair and reload modes; every other combination falls
                // through to id extraction.
                if (macAddresses.contains(newDevice.getAddress()))
                    {
                        if (mode == MODE_CONNECT_TIRE || mode == MODE_RECONNECT_SENSOR)
                        {
                            // resultSent is set before stopScan so that stopScan skips state 13
                            // and only state 15 goes out.
                            resultSent = true;
                            stopScan();
                            Intent msg = new Intent("com.norrarix.tire.scan");
                            msg.putExtra("state", 15);
                            Application.sendBroadcast(msg);
                            return;
                        }
                    }
                    else
                    {
                        if (mode == MODE_PAIR_SENSOR || mode == MODE_RELOAD_SENSOR)
                        {
                            resultSent = true;
                            stopScan();
                            Intent msg = new Intent("com.norrarix.tire.scan");
                            msg.putExtra("state", 7);
                            Application.sendBroadcast(msg);
                            return;
                        }
                    }

                byte[] sensorIdBytes = new byte[16];
                int adIndex = rawData.indexOf("") / 2 + 2;

                // An advertisement too short to hold 16 id bytes from adIndex is skipped, and the
                // scan continues.
                if (advertisement.length < adIndex + sensorIdBytes.length)
                    return;

                System.arraycopy(advertisement, adIndex, sensorIdBytes, 0, 16);

                // This formatted id becomes the sensorKey passed to each GATT callback built in
                // connect.
                sensorKey = BaseActivity.formatMac(sensorIdBytes);
                device = newDevice;
                sensorFound = true;

                // stopScan sees sensorFound and broadcasts state 1 before connect opens the GATT
                // session.
                stopScan();

                connect();
            }
        }
    }

    /*
     * Classes
     */
    public class ScanTimeout implements Runnable
    {
        @Override
        public void run()
        {
            // A timeout that fires after the scan has already stopped, for example after a sensor
            // was found, does nothing.
            if (isScanning())
                stopScan();
        }
    }
}
