/*
 * Scans BLE advertisements and pulls a 16-byte identifier from each matching scan record. The
 * first sighting of each device address is announced with a state-0 broadcast. The latest accepted
 * device and identifier are kept in fields, and connect() then opens a GATT connection to that
 * device using a callback chosen by device type. onLeScan must therefore have accepted a device
 * before connect() or buildIntent() is called. The chosen callback stays in a static field that
 * getActiveCallback() returns.
 */
package com.norrarix.tire.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.util.Log;

import com.norrarix.tire.activities.BaseActivity;
import com.norrarix.tire.utils.Application;

import java.util.HashMap;

public class AirpairScanner implements BluetoothAdapter.LeScanCallback {
    public static final String TAG = "h";
    /**
     * Set by connect(). It is static, so it is shared by all scanner instances and replaced on
     * every connect.
     */
    private static AirpairGattCallback activeCallback;
    /**
     * Holds the addresses already announced, so a device is broadcast only on its first sighting
     * until a constructor clears the map.
     */
    protected static HashMap<String, Integer> seenDevices = new HashMap<String, Integer>();
    private static BluetoothDevice connectedDevice;
    private int deviceType;
    private String airpairId;
    private String aesKey;
    private String expectedKey;

    public static AirpairGattCallback getActiveCallback() {
        return activeCallback;
    }

    public AirpairScanner(String aesKey, int deviceType) {
        this.aesKey = aesKey;
        this.deviceType = deviceType;

        if (AirpairScanner.seenDevices != null) {
            // Clearing lets a new scanner announce again the devices an earlier scanner already
            // reported.
            AirpairScanner.seenDevices.clear();
        }
    }

    public AirpairScanner(String aesKey, int deviceType, String expectedKey) {
        this.aesKey = aesKey;
        this.deviceType = deviceType;
        this.expectedKey = expectedKey;

        if(AirpairScanner.seenDevices != null) {
            AirpairScanner.seenDevices.clear();
        }
    }

    /**
     * Reads the address of the last accepted device, so onLeScan must have set connectedDevice
     * first.
     */
    public Intent buildIntent(int state) {
        Intent registerIntent = new Intent("com.norrarix.tire.scan");
        registerIntent.putExtra("category", 1);
        registerIntent.putExtra("action", deviceType);
        registerIntent.putExtra("macAddr", connectedDevice.getAddress());
        registerIntent.putExtra("airpair", airpairId);
        registerIntent.putExtra("state", state);

        return registerIntent;
    }

    public void connect() {
        Log.i(TAG, "-->" + deviceType);
        // Type 2 gets P2GattCallback, type 7 P2AirpairCallback, and any other value
        // LegacyAirpairCallback.
        activeCallback = deviceType == 2
                ? new P2GattCallback(aesKey, airpairId)
                : (deviceType == 7
                ? new P2AirpairCallback(aesKey, airpairId)
                : new LegacyAirpairCallback(aesKey, airpairId));
        if (connectedDevice != null)
            if (activeCallback != null)
                    connectedDevice.connectGatt(Application.getContext(), false, activeCallback);
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

        String scanRecordStr = BaseActivity.bytesToHex(scanRecord);

        // Both hex markers must be present and the signal must be stronger than -60 dBm.
        if(scanRecordStr.indexOf("494E434152") != -1 && scanRecordStr.indexOf("FFEE") != -1 && rssi > -60) {
            byte[] keyBytes =  new byte[16];
            // The key follows the second FFEE marker. Offsets count hex characters, so halving
            // gives the byte index and +2 skips the two marker bytes; a marker at character 40
            // puts the key at bytes 22 to 37, which needs a record of at least 38 bytes.
            int keyIndex = scanRecordStr.indexOf("FFEE", scanRecordStr.indexOf("FFEE") + 1);
            if (keyIndex == -1 || scanRecord.length < (keyIndex / 2) + 2 + keyBytes.length)
                return;
            System.arraycopy(scanRecord, (keyIndex / 2) + 2, keyBytes, 0, 16);
            Log.i(TAG, device.getAddress() + ">>" + BaseActivity.bytesToAirpair(keyBytes));

            String key = BaseActivity.bytesToAirpair(keyBytes);

            // Type 6 accepts only the identifier passed as expectedKey; every other type accepts
            // any identifier.
            if(!(deviceType == 6 && !key.equals(expectedKey))) {
                if (!seenDevices.containsKey(device.getAddress())) {
                    seenDevices.put(device.getAddress(), 0);
                    connectedDevice = device;
                    airpairId = key;
                    Application.sendBroadcast(buildIntent(0));
                }
            }
        }
    }
}
