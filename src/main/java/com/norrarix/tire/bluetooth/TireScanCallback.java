/*
 * Turns BLE advertisements from tire sensors and in-car units into broadcast Intents and
 * per-sensor averages. Both scan callback styles pass into processScan, which drops unknown MACs,
 * resolves the airpair and decodes a 4-byte packet with parsePacket into instance fields. The
 * reading then goes through updateAverages, which keeps hourly averages and filters repeats within
 * 5 seconds, and then through sendSensorIntent, which broadcasts the intent and caches it.
 * loadConfiguration, run by the constructor, fills the static lookup maps from the database and
 * seeds the intent cache with stored readings; syncToDatabase later writes the cached intents back
 * to Sensor and TireSensor rows. The maps, caches and timestamps are static and so shared by every
 * instance, while each scan overwrites the decoded reading held in instance fields.
 */
package com.norrarix.tire.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;

import com.norrarix.tire.activities.BaseActivity;
import com.norrarix.tire.data.DataLog;
import com.norrarix.tire.data.Incar;
import com.norrarix.tire.data.Sensor;
import com.norrarix.tire.data.TireSensor;
import com.norrarix.tire.data.User;
import com.norrarix.tire.services.BTScanner;
import com.norrarix.tire.utils.Application;
import com.norrarix.tire.utils.DeviceUtils;
import com.norrarix.tire.utils.Logger2;
import com.norrarix.tire.utils.TireStatus;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class TireScanCallback extends ScanCallback implements BluetoothAdapter.LeScanCallback {
    public static final String TAG = "c";
    /**
     * Set once when the class loads and overwritten with the scan time at the start of each
     * processScan; updateAverages compares it with stored times.
     */
    public static Long currentTime = DeviceUtils.TimeUtils.getUnixTime();
    /**
     * logEnabled makes buildIntent write a CSV line for every category; scanPaused stops
     * processScan from sending the state-0 connect intent for in-car units.
     */
    public static boolean logEnabled, scanPaused;
    /**
     * Keyed by airpair followed by sensor id; holds the time of the last accepted reading, which
     * feeds the lastreadtime extra and the 5-second repeat check.
     */
    private static HashMap<String, Long> lastReadTimes = new HashMap<String, Long>();
    private static HashMap<String, Long> lastSentTimes = new HashMap<String, Long>();
    /**
     * Hex of the last accepted scan record per airpair+id key, which updateAverages compares to
     * drop identical repeats.
     */
    private static HashMap<String, String> lastRawData = new HashMap<String, String>();
    /**
     * Device of the latest in-car unit that passed the connect-intent checks; connectGatt connects
     * to it.
     */
    private static BluetoothDevice connectDevice;
    /**
     * Latest intent per airpair+id key, from live scans or from stored rows; syncToDatabase reads
     * it and getIntents exposes it.
     */
    private static HashMap<String, Intent> intentCache = new HashMap<String, Intent>();
    /**
     * Maps an airpair+id key to a tire position; Sensor positions are stored one lower than in the
     * database, TireSensor positions unchanged.
     */
    private static HashMap<String, Integer> tirePositions;
    /**
     * MACs of enabled in-car units and their sensors; processScan ignores every other device.
     */
    private static ArrayList<String> knownAddresses;
    /**
     * Per-MAC time of the last connect intent for an in-car unit, used by the 5-second throttle.
     */
    private static HashMap<String, Long> lastSeenTimes = new HashMap<String, Long>();
    /**
     * Maps either the characters of an airpair from index 12 onward or a tire sensor's MAC to the
     * full airpair; processScan also uses containsKey(mac) to tell tire sensors apart.
     */
    private static HashMap<String, String> airpairByKey;
    /**
     * Maps an airpair+id key to the MAC recorded in the database, which prefixes the preference
     * keys that hold averages.
     */
    private static HashMap<String, String> macAddresses;
    /**
     * Decoded fields of the scan being handled; processScan and parsePacket fill them and
     * updateAverages and sendSensorIntent read them, so they are valid only within one processScan
     * call.
     */
    private int category = 0, sensorId = 0, rawTemperature = 0, batteryLevel = 0, pressure = 0, offset = 0, type = 0, rssi = 0;
    private String currentAirpair , macAddress , rawHex;
    /**
     * CSV files appended to by appendLog, appendBatteryLog and appendPressureLog.
     */
    private File logFile = DeviceUtils.getStorageFile("log.csv");
    private File batteryFile = DeviceUtils.getStorageFile("battery.csv");
    private File pressureFile = DeviceUtils.getStorageFile("pressure.csv");

    public TireScanCallback() {
        // Populates the shared static maps, replacing whatever an earlier instance loaded.
        loadConfiguration();
    }
    
    private int averageBattery(String airpair, Integer id) throws SQLException {
        // Returns a level that the caller multiplies by 100 to match the scale of the stored
        // BATTERYAVERAGING value.
        return DataLog.getAvg(airpair, id);
    }
    
    // Byte 0: error type (high nibble) and sensor id (low nibble); byte 1: temperature;
    // bytes 2-3: battery (upper 6 bits) and pressure (lower 10 bits).
    private void parsePacket(byte[] data) {
        // data[0] is a signed byte, so it is masked before the shift: 0xA3 yields type 10 and
        // sensor id 3.
        type = (data[0] & 255) >> 4;
        sensorId = data[0] & 15;
        rawTemperature = data[1] & 255;
        // Example: bytes 0x78 0xC8 give 120*256+200 = 30920, so battery is 30920>>10 = 30 and
        // pressure is 30920&1023 = 200.
        int word = (data[2] & 255) * 256 + (data[3] & 255);
        batteryLevel = word >> 10;  
        pressure = word & 1023;
        // All ten pressure bits set is replaced by a value above 2000 that carries the temperature
        // byte, e.g. raw temperature 70 gives 2071; syncToDatabase builds the same
        // 2001-plus-raw-temperature value for stored 1023 readings.
        if (pressure == 1023) {
            pressure = 2001 + rawTemperature;
        }
    }
    
    private void appendLog(String buffer) throws IOException {
        // Each call opens the file in append mode, writes one line and closes it, so lines
        // accumulate across runs.
        BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(logFile, true));
        bufferedWriter.append(buffer);
        bufferedWriter.newLine();
        bufferedWriter.flush();
        bufferedWriter.close();
    }
    
    // Looks for the iBeacon prefix (Apple company id, type 0x02, length 0x15) in the first bytes.
    private boolean containsHeader(byte scanRecord[]) {
        // offset is a field and is left at the matching position, or at 6 when nothing matches.
        // Reads reach index offset+3, so a record shorter than 9 bytes throws, and processScan's
        // catch logs it.
        offset = 0;
        while (offset <= 5) {
            if ((scanRecord[offset] & 255) == 76 && (scanRecord[offset + 1] & 255) == 0 && (scanRecord[offset + 2] & 255) == 2 && (scanRecord[offset + 3] & 255) == 21) {
                return true;
            }
            ++offset;
        }
        return false;
    }
    
    private void appendBatteryLog(String buffer) throws IOException {
        // Same append-one-line pattern as appendLog, on the battery CSV.
        BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(batteryFile, true));
        bufferedWriter.append(buffer);
        bufferedWriter.newLine();
        bufferedWriter.flush();
        bufferedWriter.close();
    }
    
    private void appendPressureLog(String buffer) throws IOException {
        // Same append-one-line pattern as appendLog, on the pressure CSV.
        BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(pressureFile, true));
        bufferedWriter.append(buffer);
        bufferedWriter.newLine();
        bufferedWriter.flush();
        bufferedWriter.close();
    }
    
    public static HashMap<String, Intent> getIntents() {
        // Returns the live static map, so callers see, and can change, the same entries that
        // syncToDatabase reads.
        return intentCache;
    }
    
    private void sendSensorIntent() {
        // Needs processScan to have filled the instance fields first. Builds the internal intent,
        // sends the separate external one, then caches the internal one under airpair+sensorId so
        // syncToDatabase can store it, and broadcasts it.
        Logger2.info(TAG, currentAirpair + sensorId + "=>" + tirePositions.get(String.valueOf(currentAirpair) + sensorId));
        Intent intent = buildIntent(currentAirpair, sensorId, rawTemperature, batteryLevel, pressure, rssi, macAddress, category, type);
        sendExternalIntent(currentAirpair, sensorId, rawTemperature, batteryLevel, pressure, rssi, macAddress, category, type);
        // Each accepted reading replaces the entry, so only the latest intent per sensor is kept.
        intentCache.put(String.valueOf(currentAirpair) + sensorId, intent);
        Application.sendBroadcast(intent);
    }

    /**
     * Builds the internal scan intent; temperature arrives on the raw scale, 50 above the degree
     * value used for averages.
     */
    public Intent buildIntent(String airpair, int id, int temperature, int battery, int pressure, int rssi, String macAddress, int category, int type) {
        Intent intent = new Intent("com.norrarix.tire.scan");
        intent.putExtra("category", category);
        intent.putExtra("airpair", airpair);
        intent.putExtra("sensor", id);
        intent.putExtra("error", type);
        intent.putExtra("position", tirePositions.get(String.valueOf(airpair) + id));
        intent.putExtra("temperature", temperature);
        // With no stored temperature average this defaults to temperature-50, e.g. 70 gives 20.
        int temperatureAvg = (int) Application.getPreferences().getFloat(String.valueOf(macAddresses.get(airpair + id)) + "TEMPERATUREAVERAGING", temperature - 50);
        // The raw battery level is kept only when it reaches a threshold set by the average
        // temperature: 28 below 10, 29 from 10 to 29, 30 at 30 or above. Otherwise the stored
        // average divided by 100 is sent, e.g. average 20, battery 27 and stored 2850 give 28. A
        // missing average (-1) becomes 0 through integer division.
        intent.putExtra("battery", battery >= (temperatureAvg < 30 ? temperatureAvg>= 10 ? 29 : 28 : 30) ? battery : Application.getPreferences().getInt(String.valueOf(macAddresses.get(airpair + id)) + "BATTERYAVERAGING", -1) / 100);
        intent.putExtra("pressure", pressure);
        intent.putExtra("rssi", rssi);
        // Prefers the MAC recorded for this position over the address that sent the packet.
        intent.putExtra("macAddr", macAddresses.get(airpair + id) != null ? macAddresses.get(airpair + id) : macAddress);
        intent.putExtra("lastreadtime", lastReadTimes.get(airpair + id));
        Logger2.info(TAG, "Sensor:" + id + "\nPosition:" + tirePositions.get(String.valueOf(airpair) + id) + "\nTemperature:" + temperatureAvg + "\nBattery:" + battery + "\nError:" + type + "\nAirpair:" + airpair + "\nPressure:" + pressure + "\nCategory:" + category + "\nRssi:" + rssi);
        // Writes a CSV line with time, user email, airpair, category, id, position, averaged
        // battery (×100, falling back to battery×100), pressure, temperature average and rssi. A
        // failure is only logged, so the intent is still returned.
        if ((category == 1 || logEnabled) && !intent.getBooleanExtra("frommemory", false)) {
            Logger2.info(TAG, DeviceUtils.TimeUtils.getCurrentDateTime());
            try {
                appendLog(DeviceUtils.TimeUtils.getCurrentDateTime() + "," + User.getCurrentUser().email + "," + airpair + "," + category + "," + id + "," + tirePositions.get(String.valueOf(airpair) + id) + ","
                        + Application.getPreferences().getInt(String.valueOf(macAddresses.get(airpair + id)) + "BATTERYAVERAGING", battery * 100) + "," + pressure + "," + temperatureAvg + "," + rssi);
            } catch (Exception ex) {
                Logger2.logException(ex);
            } 
        }
        return intent;
    }

    public ArrayList<String> getKnownAddresses() {
        return knownAddresses;
    }

    /**
     * Entry point for both scan APIs. The hex string is built once and searched for fixed byte
     * patterns: records with either short pattern take the first branch, and all others must carry
     * the header that containsHeader checks.
     */
    public void processScan(BluetoothDevice device, byte[] scanRecord , int rssi) {
        Intent intent = null;
        macAddress = device.getAddress();
        rawHex = BaseActivity.bytesToHex(scanRecord);
        // Time shared by this whole scan; updateAverages and the connect throttle read it.
        currentTime = DeviceUtils.TimeUtils.getUnixTime();
        this.rssi = rssi;
        try {
            if ((rawHex.indexOf("00EE") != -1) || (rawHex.indexOf("FEEE") != -1)) {
                // Unknown devices are dropped before any decoding.
                if (!knownAddresses.contains(macAddress)) {
                    return;
                }

                // A MAC key in airpairByKey marks a tire sensor, whose airpair comes straight from
                // the map; otherwise bytes 13-16 are turned into a key and looked up among the
                // index-12 airpair keys.
                boolean isTireSensor = airpairByKey.containsKey(macAddress);
                String host = null;
                if (isTireSensor) {
                    category = 3;
                    host = airpairByKey.get(macAddress);
                } else {
                    category = 2;
                    byte[] airpairBytes = new byte[4];
                    System.arraycopy(scanRecord, 13, airpairBytes, 0, 4);
                    host = airpairByKey.get(BaseActivity.bytesToAirpair(airpairBytes));
                }

                // A failed lookup leaves null, which the containsValue check below rejects unless
                // a null value is stored.
                currentAirpair = host;
                byte[] packetBytes = new byte[4];
                System.arraycopy(scanRecord, 17, packetBytes, 0, 4);
                // parsePacket has to run before updateAverages and sendSensorIntent, because they
                // read the decoded fields.
                parsePacket(packetBytes);
                // A pressure under 10, with the zero-pressure alert preference on (default true),
                // gives category 6 for tire sensors and 4 otherwise, e.g. pressure 5 from a
                // non-tire sensor gives 4.
                if ((pressure < 10) && (Application.getDefaultPreferences().getBoolean("ISALERTATZEROPRESSURE", true))) {
                    category = isTireSensor ? 6 : 4;
                }
                
                if (airpairByKey.containsValue(currentAirpair)) {
                    // updateAverages returns true for repeats and for sensors without a position,
                    // and those readings are not broadcast.
                    if (!updateAverages()) {
                        sendSensorIntent();
                    }
                }

            } else {
                // Records without the header are ignored.
                if (!containsHeader(scanRecord)) {
                    return;
                }

                // A record containing this fixed pattern is an announcement, not a reading. For a
                // known device it only broadcasts a category (6 for tire sensors, 4 otherwise) and
                // the airpair, without decoding a packet.
                boolean isAnnouncement = rawHex.indexOf("001588011B0142CC9A1325009BED5621") != -1;
                boolean isKnown = knownAddresses.contains(macAddress);
                boolean isTireSensor = airpairByKey.containsKey(macAddress);

                if (isAnnouncement) {
                    if (isKnown) {
                        intent = new Intent("com.norrarix.tire.scan");

                        if (isTireSensor) {
                            currentAirpair = airpairByKey.get(macAddress);
                            intent.putExtra("category", 6);
                        } else {
                            byte[] airpairBytes = new byte[4];
                            // In announcements the short airpair key sits at bytes 25-28, not at
                            // 13-16 as in the first branch.
                            System.arraycopy(scanRecord, 25, airpairBytes, 0, 4);
                            currentAirpair = BaseActivity.bytesToAirpair(airpairBytes);
                            currentAirpair = airpairByKey.get(currentAirpair);
                            intent.putExtra("category", 4);
                        }

                        intent.putExtra("airpair", currentAirpair);
                        Application.sendBroadcast(intent);
                    }
                    // Announcements never reach the reading path, whether the device is known or
                    // not.
                    return;
                }

                if (isKnown) {
                    if (isTireSensor) {
                        category = 3;
                        currentAirpair = airpairByKey.get(macAddress);
                    } else {
                        // A known MAC that is not a tire sensor is an in-car unit: its full
                        // airpair comes from the 16 bytes at 9-24, and the category is 1.
                        byte[] airpairBytes = new byte[16];
                        System.arraycopy(scanRecord, 9, airpairBytes, 0, 16);
                        currentAirpair = BaseActivity.bytesToAirpair(airpairBytes);
                        Logger2.info(TAG, "Incar airpair " + currentAirpair);
                        category = 1;

                        // PSETTING and OWNERSHIP default to true, but the airpair must itself
                        // exist as a preference key. When all three hold and scanning is not
                        // paused, the unit yields a connect intent (state 0) instead of a reading.
                        if (!scanPaused && Application.getPreferences().getBoolean(currentAirpair + "PSETTING", true)
                                && Application.getPreferences().contains(currentAirpair)
                                && Application.getPreferences().getBoolean(currentAirpair + "OWNERSHIP", true)) {
                            // Saved before the throttle check, so connectGatt targets the latest
                            // unit even when its intent is suppressed.
                            connectDevice = device;
                            intent = new Intent("com.norrarix.tire.scan");
                            intent.putExtra("category", category);
                            intent.putExtra("macAddr", macAddress);
                            intent.putExtra("state", 0);

                            // At most one connect intent per MAC every 5 time units. The first
                            // sighting records the time; a repeat within 5 returns without
                            // broadcasting, e.g. with the last time at 100, a scan at 103 is
                            // dropped and one at 105 is sent.
                            if (!lastSeenTimes.containsKey(macAddress)) {
                                lastSeenTimes.put(macAddress, currentTime);
                            } else if (currentTime < 5 + lastSeenTimes.get(macAddress)) {
                                return;
                            } else {
                                lastSeenTimes.put(macAddress, currentTime);
                            }

                            Application.sendBroadcast(intent);
                            return;
                        }
                    }

                    // Tire sensors, and in-car units that did not produce a connect intent, carry
                    // their packet at bytes 25-28.
                    byte[] packetBytes = new byte[4];
                    System.arraycopy(scanRecord, 25, packetBytes, 0, 4);
                    parsePacket(packetBytes);

                    if ((pressure < 10) && (Application.getDefaultPreferences().getBoolean("ISALERTATZEROPRESSURE", true))) {
                        category = isTireSensor ? 6 : 4;
                    }

                    // While the category is still 1, updateAverages skips the averages but still
                    // applies the repeat filter.
                    if (updateAverages()) {
                        return;
                    }

                    sendSensorIntent();
                }
            }

        } catch (Exception ex) {
            // Any exception, such as a record too short for the array copies, ends only this scan.
            Logger2.logException(ex);
            ex.printStackTrace();
        }
    }
    
    /**
     * Rebuilds an intent from a stored Sensor row so values are available before any new scan; the
     * intent is marked frommemory and cached, not broadcast.
     */
    public void loadSensor(Sensor sensor) {
        try {            
            int pressureError, category;

            // A stored 1023 gives category 1 and error 2, and a null pressure skips the row.
            // Otherwise the error is 6 and the category is 4 for pressure 0-9 (with the alert
            // preference on) or exactly 3000, else 2.
            if ((sensor.pressure != null) && (sensor.pressure.intValue() == 1023)) {
                category = 1;
                pressureError = 2;
            } else {
                if (sensor.pressure == null)
                    return;
                
                pressureError = 6;
                category = (sensor.pressure >= 0 && sensor.pressure < 10 && Application.getDefaultPreferences().getBoolean("ISALERTATZEROPRESSURE", true)) || sensor.pressure == 3000 ? 4 : 2;
                
            }

            // Recorded before buildIntent so the intent carries this read time as lastreadtime.
            lastReadTimes.put(sensor.airpair + sensor.tireId, sensor.btrReadOn);
            // Adds 50 back to the stored temperature to reach the raw scale and divides the stored
            // battery (×100) by 100, e.g. 25 and 3000 become 75 and 30; rssi is 0.
            Intent intent = buildIntent(sensor.airpair, sensor.tireId.intValue(), sensor.temprature.intValue() + 50, sensor.btrReadLevel.intValue() / 100, sensor.pressure.intValue(), 0, sensor.macAddr, category, pressureError);
            intent.putExtra("frommemory", true);
            intentCache.put(sensor.airpair + sensor.tireId, intent);
        } catch (Exception ex) {
            Logger2.logException(ex);
            ex.printStackTrace();
        }
    }

    /**
     * Works like loadSensor for TireSensor rows, with a fixed category 3 and error 2; systemid
     * holds the row's airpair, while the cache key uses tireAirpair.
     */
    public void loadTireSensor(TireSensor sensor) {
        try {
            lastReadTimes.put(sensor.tireAirpair + sensor.tireId, sensor.btrReadOn);
            // A missing temperature becomes raw 50, which is 0 after the -50 shift, and a missing
            // pressure becomes 200.
            int temperature = 50;

            if (sensor.temprature != null) {
                temperature += sensor.temprature;
            }

            int pressure = 200;

            if (sensor.pressure != null) {
                pressure = sensor.pressure;
            }

            Intent intent = buildIntent(sensor.tireAirpair, sensor.tireId.intValue(), temperature, sensor.btrReadLevel.intValue() / 100, pressure, 0, sensor.macAddr, 3, 2);
            intent.putExtra("systemid", sensor.airpair);
            intent.putExtra("frommemory", true);
            intentCache.put(sensor.tireAirpair + sensor.tireId, intent);
        } catch (Exception ex) {
            Logger2.logException(ex);
            ex.printStackTrace();
        }
        
    }

    /**
     * Resets the stored Sensor rows of one airpair to pressure -1 and temperature 0, and drops the
     * cached intents of its sensors and tire sensors.
     */
    public void clearAirpair(String airpair) {
        Iterator iterator;
        try {
            Sensor sensorData;
            iterator = Sensor.listBy(false, false, new Object[]{"airpair", airpair}).iterator();

            while (iterator.hasNext()) {
                sensorData = (Sensor) iterator.next();
                sensorData.pressure = -1;
                sensorData.temprature = 0;
                sensorData.update();
                intentCache.remove(sensorData.airpair + sensorData.tireId);
                // Removing REFERENCEPRESSURELOGTIME makes the next updateAverages seed the
                // reference pressure from a single reading instead of blending it with the old
                // value.
                Application.getPreferencesEditor().remove(String.valueOf(sensorData.macAddr) + "REFERENCEPRESSURE").remove(String.valueOf(sensorData.macAddr) + "REFERENCEPRESSURELOGTIME").commit();
            }

            TireSensor tiresensorData;
            iterator = TireSensor.listBy(false, false, new Object[]{"airpair", airpair}).iterator();

            while (iterator.hasNext()) {
                tiresensorData = (TireSensor) iterator.next();
                intentCache.remove(tiresensorData.tireAirpair + tiresensorData.tireId);
            }

        } catch (Exception ex) {
            Logger2.logException(ex);
            ex.printStackTrace();
        }
    }
    
    /**
     * Copies the latest cached intent values into Sensor and TireSensor rows; rows with no cached
     * intent are left unchanged. forceLevelSync chooses the battery source and is passed negated
     * to updateAndNotify.
     */
    public void syncToDatabase(boolean forceLevelSync) {
        Iterator sensorIterator, tireSensorIterator;

        Intent intent;
        Long longValue;
        Integer intExtra;
        String airpair;
        String key;
        Sensor sensor;
        TireSensor tiresensor;
        
        try {
            for (Iterator iterator = Incar.listBy("email", User.getCurrentUser().email).iterator(); iterator.hasNext();) {
                airpair = ((Incar) iterator.next()).airpair;

                // Only airpairs enabled in preferences are synced, the same filter
                // loadConfiguration uses.
                if (!Application.getPreferences().getBoolean(airpair, false)) {
                    continue;
                }

                sensorIterator = Sensor.listBy(true, true, new Object[]{"airpair", airpair}).iterator();

                while (sensorIterator.hasNext()) {
                    sensor = (Sensor) sensorIterator.next();
                    
                    // Sensor rows with status 0 are skipped.
                    if (sensor.status.intValue() == 0) 
                        continue;
                    
                    key = String.valueOf(airpair) + sensor.tireId.intValue();

                    if ((intentCache != null) && (intentCache.containsKey(key))) {
                        intent = intentCache.get(key);
                    } else {
                        continue;
                    }

                    // -1 marks an absent extra, in which case the stored field is kept.
                    longValue = Long.valueOf(intent.getLongExtra("lastreadtime", -1L));

                    if (longValue.longValue() != -1L) {
                        sensor.btrReadOn = longValue;
                    }

                    intExtra = Integer.valueOf(intent.getIntExtra("battery", -1));

                    if (intExtra.intValue() != -1) {
                        // When forceLevelSync is set, the level from the intent is stored ×100.
                        // Otherwise the hourly average is preferred, with the intent level ×100 as
                        // the fallback.
                        sensor.btrReadLevel = (forceLevelSync) ? Integer.valueOf(intExtra.intValue() * 100) : Integer.valueOf(Application.getPreferences().getInt(String.valueOf(sensor.macAddr) + "BATTERYAVERAGING", intExtra.intValue() * 100));
                    }
                    intExtra = Integer.valueOf(intent.getIntExtra("pressure", -1));

                    if (intExtra.intValue() != -1) {
                        sensor.pressure = intExtra;
                    }

                    intExtra = Integer.valueOf(intent.getIntExtra("temperature", -1));

                    if (intExtra.intValue() != -1) {
                        // Undoes the +50 raw shift, e.g. 75 is stored as 25.
                        sensor.temprature = Integer.valueOf(intExtra.intValue() - 50);
                    }

                    // A stored 1023 with temperature 10 or less is rewritten as 2001 plus the raw
                    // temperature, e.g. 5 gives 2056.
                    if ((sensor.pressure.intValue() == 1023) && (sensor.temprature.intValue() <= 10)) {
                        sensor.pressure = Integer.valueOf(2001 + sensor.temprature.intValue() + 50);
                    }

                    sensor.updateAndNotify(!forceLevelSync);
                }
            }

            // Tire sensors are chosen by user email and status 1, not per enabled airpair.
            tireSensorIterator = TireSensor.listBy(true, true, new Object[]{"email", User.getCurrentUser().email, "status", Integer.valueOf(1)}).iterator();

            while (tireSensorIterator.hasNext()) {
                tiresensor = (TireSensor) tireSensorIterator.next();
                key = tiresensor.tireAirpair + tiresensor.tireId;

                if ((intentCache != null) && (intentCache.containsKey(key))) {
                    intent = intentCache.get(key);
                } else {
                    continue;
                }

                longValue = Long.valueOf(intent.getLongExtra("lastreadtime", -1L));

                if (longValue.longValue() != -1L) {
                    tiresensor.btrReadOn = longValue;
                }

                intExtra = Integer.valueOf(intent.getIntExtra("battery", -1));

                if (intExtra.intValue() != -1) {
                    // Unlike Sensor rows, the battery here always prefers the hourly average,
                    // whatever forceLevelSync is.
                    tiresensor.btrReadLevel = Integer.valueOf(Application.getPreferences().getInt(String.valueOf(tiresensor.macAddr) + "BATTERYAVERAGING", intExtra.intValue() * 100));

                }

                intExtra = Integer.valueOf(intent.getIntExtra("pressure", -1));

                if (intExtra.intValue() != -1) {
                    tiresensor.pressure = intExtra;
                }

                intExtra = Integer.valueOf(intent.getIntExtra("temperature", -1));

                if (intExtra.intValue() != -1) {
                    tiresensor.temprature = Integer.valueOf(intExtra.intValue() - 50);
                }

                tiresensor.updateAndNotify(!forceLevelSync);
            }

        } catch (Exception ex) {
            Logger2.logException(ex);
            ex.printStackTrace();
        }

    }
    
    /**
     * Broadcasts a second intent on the external action, carrying temperature in degrees after the
     * -50 shift and the MAC recorded for the position when there is one.
     */
    public void sendExternalIntent(String airpair, int tireId, int temperature, int battery, int pressure, int rssi, String macAddress, int category, int error) {
        Intent intent;
        int temperatureAvg;
        TireStatus tireStatus;

        intent = new Intent("com.norrarix.tire.scan.external");
        intent.putExtra("airpair", airpair);
        intent.putExtra("position", tirePositions.get(String.valueOf(airpair) + tireId));
        intent.putExtra("temperature", temperature - 50);
        intent.putExtra("macAddr", (macAddresses.get(airpair + tireId) == null) ? macAddress : macAddresses.get(airpair + tireId));
        temperatureAvg = (int) Application.getPreferences().getFloat(String.valueOf(macAddress) + "TEMPERATUREAVERAGING", temperature - 50);
        // Uses the same thresholds as buildIntent, but reads the averages stored under the scanned
        // MAC.
        intent.putExtra("battery", (battery < ((temperatureAvg < 30) ? ((temperatureAvg < 10) ? 28 : 29) : 30)) ? Application.getPreferences().getInt(String.valueOf(macAddress) + "BATTERYAVERAGING", -1) / 100 : battery);

        tireStatus = new TireStatus();
        tireStatus.setIntent(intent);

        // The battery extra is then overwritten by what TireStatus derives from the intent, so the
        // value above serves only as its input.
        intent.putExtra("battery", tireStatus.getBatteryLevel());
        intent.putExtra("pressure", pressure);
        intent.putExtra("lastreadtime", lastReadTimes.get(airpair + tireId));

        Application.sendBroadcast(intent);
    }
    
    // Updates the hourly battery/temperature and reference pressure averages; returns true when the
    // reading is a repeat of the last one within 5 seconds (or the sensor has no known position).
    protected boolean updateAverages() throws SQLException {
        boolean skip = true;
        String key = String.valueOf(currentAirpair) + sensorId;
        
        // Runs when no log time is stored or 3600 have passed since it, and never for category 1
        // readings; the gate is per MAC, not per reading.
        if (((Application.getPreferences().getLong(String.valueOf(macAddress) + "BATTERYAVERAGINGLOGTIME", -1L)) == -1L || currentTime - (Application.getPreferences().getLong(String.valueOf(macAddress) + "BATTERYAVERAGINGLOGTIME", -1L)) >= 3600L) && category != 1) {
            int oldBattery = Application.getPreferences().getInt(String.valueOf(macAddress) + "BATTERYAVERAGING", -1);
            float oldTemp = Application.getPreferences().getFloat(String.valueOf(macAddress) + "TEMPERATUREAVERAGING", -1.0F);
            final float newTemp;
            if (oldTemp == -1.0F) {                
                newTemp = rawTemperature - 50;
            } else {
                // Blends old and new at 4:1, e.g. an old value of 20 and raw 75 (25) give 21.
                newTemp = (oldTemp * 4.0F + (rawTemperature - 50)) / 5.0F;
            }

            // With no stored average, the seed is DataLog's average ×100; when that is not
            // positive, the seed is 3200 for raw temperature 80 and up, 3100 from 60, and 3000
            // below 60.
            if (oldBattery == -1) {
                oldBattery = averageBattery(currentAirpair, Integer.valueOf(sensorId)) * 100;

                if (oldBattery <= 0) {
                    if (rawTemperature >= 80) {
                        oldBattery = 3200;
                    } else if (rawTemperature >= 60) {
                        oldBattery = 3100;
                    } else {
                        oldBattery = 3000;
                    }
                }

                Application.getPreferencesEditor().putInt(String.valueOf(macAddress) + "BATTERYAVERAGING", oldBattery).commit();
            }
            
            // Kept ×100, e.g. old 3000 and level 25 give round((12000+2500)/5) = 2900.
            int newBattery = (int) Math.round((oldBattery * 4 + batteryLevel * 100) / 5.0D);
            Application.getPreferencesEditor().putInt(String.valueOf(macAddress) + "BATTERYAVERAGING", newBattery).putLong(String.valueOf(macAddress) + "BATTERYAVERAGINGLOGTIME", currentTime).putFloat(String.valueOf(macAddress) + "TEMPERATUREAVERAGING", newTemp).commit();
                
            try {
               appendBatteryLog(macAddress + "," + currentAirpair + "," + tirePositions.get((key)) + "," + DeviceUtils.TimeUtils.formatTime(currentTime.longValue()) + "," + (batteryLevel * 100) + "," + oldBattery + "," + newBattery + "," + oldTemp + "," + (rawTemperature - 50) + "," + newTemp);
            } catch (IOException ex) {
               ex.printStackTrace();
            }
        }

        // The same hourly per-MAC gate applies to the temperature-normalized reference pressure.
        if ((Application.getPreferences().getLong(String.valueOf(macAddress) + "REFERENCEPRESSURELOGTIME", -1L) == -1L || currentTime - Application.getPreferences().getLong(String.valueOf(macAddress) + "REFERENCEPRESSURELOGTIME", -1L) >= 3600L) && this.category != 1) {
            float oldPressure = Application.getPreferences().getFloat(String.valueOf(macAddress) + "REFERENCEPRESSURE", -1.0F);
            final float newPressure;
            if (oldPressure == -1.0F) {                
                // Divides pressure by absolute temperature, e.g. 220 at raw 75 gives 220/298.15 ≈
                // 0.738; later readings blend 4:1 with the previous value.
                newPressure = pressure / ((rawTemperature - 50) + 273.15F);
            } else {
                newPressure = (oldPressure * 4.0F + pressure / ((rawTemperature - 50) + 273.15F)) / 5.0F;
            }

            Application.getPreferencesEditor().putFloat(macAddress + "REFERENCEPRESSURE", newPressure).putLong(macAddress + "REFERENCEPRESSURELOGTIME", currentTime).commit();
            try {
                appendPressureLog(macAddress + "," + currentAirpair + "," + tirePositions.get(key) + "," + DeviceUtils.TimeUtils.formatTime(currentTime.longValue()) + "," + oldPressure + "," + pressure / ((rawTemperature-50) + 273.15) + "," + newPressure);
            } catch (IOException ex) {
                ex.printStackTrace();
            }

        }

        // The averages above are updated even when the reading is then filtered. A key with no
        // position keeps skip true; a positioned key is skipped only when its hex equals the last
        // accepted one within 5 time units, e.g. the same data at 100 and 104 is skipped, but at
        // 105 it is accepted.
        if (tirePositions.containsKey(key)) {
            if (lastRawData.containsKey(key) && lastRawData.get(key).equals(rawHex) && lastReadTimes.containsKey(key) && currentTime < 5 + lastReadTimes.get(key)) return skip;
            
            lastRawData.put(key, rawHex);
            lastReadTimes.put(key, currentTime);

            skip = false;
        }

        return skip;
    }

    /**
     * True when loadConfiguration found no enabled airpair and no tire sensor, which includes the
     * case where User.getCurrentUser() returned null.
     */
    public boolean hasNoAirpairs() {
        return airpairByKey.isEmpty();
    }
    
    /**
     * Rebuilds the lookup maps from scratch; with no current user they stay empty. An exception is
     * logged and leaves the maps filled up to the failing row.
     */
    public void loadConfiguration() {
        airpairByKey = new HashMap<>();
        tirePositions = new HashMap<String, Integer>();
        macAddresses = new HashMap<String, String>();

        knownAddresses = new ArrayList<>();

        try {
            List<Sensor> sensorList;

            if (User.getCurrentUser() == null)
                return;

            for (Iterator iterator = Incar.listBy("email", User.getCurrentUser().email).iterator(); iterator.hasNext(); ) {
                Incar incar = (Incar) iterator.next();

                if (!Application.getPreferences().getBoolean(incar.airpair, false))
                    continue;

                Logger2.debug(TAG, incar.macAddr + ">>" + incar.airpair.substring(12) + ">>" + incar.airpair);

                // The characters from index 12 form the key that processScan looks up from 4
                // scanned bytes.
                airpairByKey.put(incar.airpair.substring(12), incar.airpair);
                knownAddresses.add(incar.macAddr);

                sensorList = Sensor.listBy("airpair", incar.airpair);
                Iterator sensorIterator = sensorList.iterator();

                while (sensorIterator.hasNext()) {
                    Sensor sensor = (Sensor) sensorIterator.next();
                    Integer position = sensor.tirePos;
                    Integer id = sensor.tireId;
                    Integer status = sensor.status;

                    Logger2.info(TAG, sensor.macAddr + "*>" + sensor.status);

                    // Only status 1 sensors become known; their positions are stored one lower,
                    // e.g. database position 1 becomes 0.
                    if (status.intValue() == 1) {
                        knownAddresses.add(sensor.macAddr);

                        String key = String.valueOf(incar.airpair) + id;

                        tirePositions.put(key, Integer.valueOf(position.intValue() - 1));
                        macAddresses.put(key, sensor.macAddr);
                        // Runs after the maps are filled so the rebuilt intent gets its position
                        // and MAC.
                        loadSensor(sensor);

                        Logger2.info(TAG, sensor.macAddr + ">>" + id + ">>" + position);
                    }
                }

                // Tire sensors are registered whatever their status, keyed by their own MAC in
                // airpairByKey.
                sensorIterator = TireSensor.listBy(false, false, new Object[]{"airpair", incar.airpair}).iterator();
                while (sensorIterator.hasNext()) {
                    TireSensor tiresensor = (TireSensor) sensorIterator.next();
                    Integer position = tiresensor.tirePos;
                    Integer id = tiresensor.tireId;
                    Integer status = tiresensor.status;

                    Logger2.info(TAG, tiresensor.macAddr + "*>" + tiresensor.status);

                    airpairByKey.put(tiresensor.macAddr, tiresensor.tireAirpair);

                    knownAddresses.add(tiresensor.macAddr);

                    String key = tiresensor.tireAirpair + tiresensor.tireId;

                    tirePositions.put(key, position);
                    macAddresses.put(key, tiresensor.macAddr);

                    loadTireSensor(tiresensor);
                    Logger2.info(TAG, tiresensor.macAddr + ">>" + id + ">>" + position);
                }

            }

        } catch (Exception ex) {
            Logger2.logException(ex);
            ex.printStackTrace();
        }

    }

    public void connectGatt() {
        if (currentAirpair != null) {
            // Connects to the device saved on processScan's connect-intent path, passing the
            // current airpair and the stored secretKey preference to SettingsSyncGattCallback.
            connectDevice.connectGatt(Application.getContext(), false, new SettingsSyncGattCallback(currentAirpair, Application.getPreferences().getString("secretKey", null)));
        }
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Legacy scan API; reorders the arguments to match processScan.
        processScan(device, scanRecord, rssi);
    }

    @Override
    public void onScanFailed(int errorCode) {
        // On a scan failure, scanning is stopped and restarted through the shared BTScanner
        // instance.
        Logger2.error("Scan fail", "Restart scan.");
        BTScanner.instance.stopScan(true);
        BTScanner.instance.restartScan();
        super.onScanFailed(errorCode);
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        // Newer scan API; feeds the raw advertisement bytes into the same path.
        processScan(result.getDevice(), result.getScanRecord().getBytes(), result.getRssi());
        super.onScanResult(callbackType, result);
    }

}
