/*
 * Common state and checks for the BLE scan callbacks. The static connectedDevices map is shared by
 * every scanner instance and maps a device address to the position it was claimed for. A subclass
 * built for position 0 wipes it through resetIfZero.
 */
package com.norrarix.tire.bluetooth;

import java.util.HashMap;

public class BaseScanner {
    public final static String logTag = "";
    protected int sensor;
    protected String targetId;
    protected int position;
    protected static HashMap<String, Integer> connectedDevices = new HashMap<String, Integer>();

    public static void clearCache() {
        connectedDevices.clear();
    }

    /**
     * Only an address already recorded under a different position is a conflict. An unknown
     * address, or one recorded for this same position, returns false.
     */
    protected boolean isConflict(String deviceId) {
        boolean flag = false;
        if (connectedDevices.containsKey(deviceId))
            if (connectedDevices.get(deviceId) != position) flag = true;
        return flag;
    }

    protected boolean hasPressure(byte[] scanRecord) {
        final byte[] pressureBytes = new byte[2];
        if (scanRecord == null || scanRecord.length < 19 + pressureBytes.length) return false;
        System.arraycopy(scanRecord, 19, pressureBytes, 0, pressureBytes.length);
        // Bytes 19 and 20 are read big-endian and only the low 10 bits are kept. For example,
        // 0x05,0x0B gives 1291 & 1023 = 267, which passes the > 10 test, while a value of 1024
        // masks to 0 and fails.
        int pressure = ((pressureBytes[0] & 0xff) * 256 + (pressureBytes[1] & 0xff)) & 1023;
        if (pressure > 10) return true;
        return false;
    }

    protected void resetIfZero() {
        if (position == 0)
            clearCache();
    }
}
