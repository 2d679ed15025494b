/*
 * Decodes Bluetooth LE advertisements from tire pressure sensors and in-car units, turns them into
 * "com.norrarix.tire.scan" broadcasts, and persists running battery, temperature and pressure
 * averages. onLeScan passes each packet to handleAdvertisement, which classifies it by hex
 * markers, slices a four-byte reading, decodes it with parsePacket into instance fields, filters
 * it through recordReadings and finally calls broadcastSensor. The static lookup maps are rebuilt
 * by loadSensors (run by the constructor), so no advertisement can be handled before an instance
 * exists. The latest intent per airpair-plus-sensor key is cached in pendingIntents, seeded from
 * stored rows at load time and written back to the database by syncSensors.
 */
package com.norrarix.tire.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.norrarix.tire.activities.BaseActivity;
import com.norrarix.tire.data.DataLog;
import com.norrarix.tire.data.Incar;
import com.norrarix.tire.data.Sensor;
import com.norrarix.tire.data.TireSensor;
import com.norrarix.tire.data.User;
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

/**
 * Registered as the LE scan callback; the per-packet fields below are overwritten by each
 * advertisement and read afterwards by recordReadings and broadcastSensor, so one packet's state
 * is only valid until the next call.
 */
public class BleScanner implements BluetoothAdapter.LeScanCallback {

    public static final String LOG_TAG = "b";

    /**
     * Set when an incar packet is offered for connection; connect() opens GATT on this device.
     */
    private static BluetoothDevice connectedDevice;
    /**
     * Holds two kinds of key: the part of an incar airpair after its first 12 characters, and a
     * tire sensor's MAC, both mapping to the full airpair.
     */
    private static HashMap<String, String> airpairByMac;
    /**
     * Key is airpair concatenated with sensor id; value is the sensor's MAC, used to find its
     * per-sensor preference entries.
     */
    private static HashMap<String, String> macByKey;
    /**
     * MAC addresses whose advertisements are accepted; all other devices are dropped early in
     * handleAdvertisement.
     */
    private static ArrayList<String> knownAddresses;
    /**
     * Last time an incar connection offer was broadcast per MAC, used to throttle offers to one
     * per 5 time units.
     */
    private static HashMap<String, Long> lastIntentTimes = new HashMap<String, Long>();
    /**
     * Latest intent per airpair-plus-sensor key, either built from a live reading or restored from
     * storage; syncSensors reads it back.
     */
    private static HashMap<String, Intent> pendingIntents = new HashMap<String, Intent>();

    /**
     * Category sent with each broadcast: 1 incar, 2 unregistered sensor, 3 registered, 4 and 6
     * low-pressure alerts for unregistered and registered sources.
     */
    private int category = 0;
    private int sensorId = 0;
    private int temperatureRaw = 0;
    private int batteryLevel = 0;
    private int pressure = 0;
    private int scanIndex = 0;
    private int errorCode = 0;
    private int rssi = 0;
    private String macAddr, airpair;
    private File logFile;
    private File batteryFile;
    private File pressureFile;
    /**
     * Tire position per airpair-plus-sensor key; only keys present here pass recordReadings.
     */
    private static HashMap<String, Integer> positionByKey;

    /**
     * Time of the last accepted reading per key, also exported as the "lastreadtime" extra.
     */
    private static HashMap<String, Long> lastReadTimes = new HashMap<String, Long>();

    private static HashMap<String, Long> logTimes = new HashMap<String, Long>();
    /**
     * Last raw hex advertisement per key, compared with the next one to drop repeats.
     */
    private static HashMap<String, String> lastRawReadings = new HashMap<String, String>();

    // When set, incar packets are not offered for connection
    public static boolean suspended = false;
    // When set, every reading is written to the log file
    public static boolean logAll = false;

    /**
     * Refreshed at the start of every advertisement, so all the time checks for one packet share
     * one timestamp.
     */
    public static Long currentTime = DeviceUtils.TimeUtils.getUnixTime();

    /**
     * Hex form of the whole advertisement, used for marker searches and duplicate detection.
     */
    private String rawHex;

    /**
     * Opens the three CSV logs and fills the static maps, replacing whatever an earlier instance
     * loaded.
     */
    public BleScanner() {
        logFile = DeviceUtils.getStorageFile("log.csv");
        batteryFile = DeviceUtils.getStorageFile("battery.csv");
        pressureFile = DeviceUtils.getStorageFile("pressure.csv");
        loadSensors();
    }

    /**
     * Stored average battery value for this sensor; recordReadings multiplies it by 100 to seed a
     * missing average.
     */
    private int loadAverage(String airpair, Integer sensorId) throws SQLException {
        return DataLog.getAvg(airpair, sensorId);
    }

    /**
     * Expects at least four bytes; results go to the instance fields, not a return value.
     */
    private void parsePacket(byte[] packetData) {
        // Upper nibble is the error code, lower nibble the sensor id
        errorCode = (packetData[0] & 0xFF) >> 4;
        // Example: bytes 0x23 0x4B 0x7C 0xC8 give error 2, sensor 3, temperature 75, combined
        // value 31944, battery 31 and pressure 200.
        sensorId = packetData[0] & (0x0F);

        // Second byte is the temperature
        temperatureRaw = packetData[1] & (0xFF);

        // we have to combine the remaining 2 bytes, bytes are signed
        int batteryPressureData = ((packetData[2] & 0x000000FF) * 256) + (packetData[3] & 0x000000FF);

        // Battery level is the left most 6 bits
        batteryLevel = batteryPressureData >> 10;

        // Pressure is the remaining 10 bits
        pressure = batteryPressureData & 0x03ff;

        // A pressure of 1023 is replaced by a value derived from the temperature
        if (pressure == 1023) {
            // With a raw temperature of 75, a pressure of 1023 becomes 2076.
            pressure = temperatureRaw + 2001;
        }
    }

    /**
     * Opens, appends one line and closes on every call, so each row reaches the file before the
     * method returns.
     */
    private void appendLog(String text) throws IOException {
        BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true)); // Just true for append
        buf.append(text);
        buf.newLine();
        buf.flush();
        buf.close();

    }

    /**
     * Searches for the four-byte sequence starting at any offset from 0 to 5; a packet shorter
     * than 9 bytes throws, which handleAdvertisement catches.
     */
    private boolean isIBeacon(byte[] packetData) {
        scanIndex = 0;
        while (scanIndex <= 5) {
            if ((packetData[scanIndex] & 0xFF) == 0x4c && (packetData[scanIndex + 1] & 0xFF) == 0x00
                    && (packetData[scanIndex + 2] & 0xFF) == 0x02 && (packetData[scanIndex + 3] & 0xFF) == 0x15) {
                return true;
            }
            scanIndex++;
        }
        return false;
    }

    /**
     * Same append-and-close pattern as appendLog, writing battery-average rows.
     */
    private void appendBatteryLog(String text) throws IOException {
        BufferedWriter buf = new BufferedWriter(new FileWriter(batteryFile, true)); // Just true for append
        buf.append(text);
        buf.newLine();
        buf.flush();
        buf.close();

    }

    /**
     * Same append-and-close pattern, writing reference-pressure rows.
     */
    private void appendPressureLog(String text) throws IOException {
        BufferedWriter buf = new BufferedWriter(new FileWriter(pressureFile, true)); // Just true for append
        buf.append(text);
        buf.newLine();
        buf.flush();
        buf.close();
    }

    /**
     * Returns the live map itself, so callers see and can change the shared cache.
     */
    public static HashMap<String, Intent> getPendingIntents() {
        return pendingIntents;
    }

    /**
     * Uses the fields set by parsePacket and the current airpair and category; sends both the
     * internal and the external broadcast.
     */
    private void broadcastSensor() {
        Logger2.info(LOG_TAG, airpair + sensorId + "=>" + positionByKey.get(airpair + sensorId));

        Intent sensorIntent = buildIntent(airpair, sensorId, temperatureRaw, batteryLevel, pressure, rssi, macAddr, category, errorCode);

        broadcastExternal(airpair, sensorId, temperatureRaw, batteryLevel, pressure, rssi, macAddr, category, errorCode);

        // Caching before sending means syncSensors sees this reading even if no receiver is
        // active.
        pendingIntents.put(airpair + sensorId, sensorIntent);

        Application.sendBroadcast(sensorIntent);
    }

    /**
     * Builds the internal scan intent and, for incar or log-all readings, appends a CSV row; the
     * caller decides whether to cache or send it.
     */
    public Intent buildIntent(String airpair, int sensorId, int temperatureRaw, int batteryLevel, int pressure, int rssi, String macAddr, int category,
            int errorCode) {
        Intent sensorIntent = new Intent("com.norrarix.tire.scan");
        sensorIntent.putExtra("category", category);
        sensorIntent.putExtra("airpair", airpair);
        sensorIntent.putExtra("sensor", sensorId);
        sensorIntent.putExtra("error", errorCode);
        // Null when the key has no position, for example restored or unregistered readings.
        sensorIntent.putExtra("position", positionByKey.get(airpair + sensorId));

        sensorIntent.putExtra("temperature", temperatureRaw);
        // Averaged temperature in degrees after removing the offset of 50; falls back to the raw
        // value minus 50 when no average is stored.
        int temperature = (int) Application.getPreferences().getFloat(macByKey.get(airpair + sensorId) + "TEMPERATUREAVERAGING", temperatureRaw - 50);
        // A low battery reading is replaced by the stored average divided by 100; the threshold is
        // 28 below 10 degrees, 29 below 30 and 30 otherwise. Example: at 25 degrees a level of 28
        // is below 29, so a stored 3020 gives 30; with no average stored, -1/100 gives 0.
        sensorIntent.putExtra(
                "battery",
                batteryLevel < (temperature < 30 ? temperature < 10 ? 28 : 29 : 30) ? Application.getPreferences().getInt(
                        macByKey.get(airpair + sensorId) + "BATTERYAVERAGING", -1) / 100 : batteryLevel);
        sensorIntent.putExtra("pressure", pressure);
        sensorIntent.putExtra("rssi", rssi);
        // Prefers the MAC registered for this key over the advertising device's address.
        sensorIntent.putExtra("macAddr", macByKey.get(airpair + sensorId) != null ? macByKey.get(airpair + sensorId) : macAddr);
        sensorIntent.putExtra("lastreadtime", lastReadTimes.get(airpair + sensorId));

        Logger2.info(LOG_TAG, "Sensor:" + sensorId + "\nPosition:" + positionByKey.get(airpair + sensorId) + "\nTemperature:" + temperature + "\nBattery:"
                + batteryLevel + "\nError:" + errorCode + "\nAirpair:" + airpair + "\nPressure:" + pressure + "\nCategory:" + category + "\nRssi:" + rssi);

        // Incar readings, or every reading when logAll is set, go to log.csv.
        if ((category == 1 || logAll) && !sensorIntent.getBooleanExtra("frommemory", false)) {

            // log all of the data
            Logger2.info(LOG_TAG, DeviceUtils.TimeUtils.getCurrentDateTime());
            try {
                // Row columns: time, user email, airpair, category, sensor, position, battery
                // average, pressure, averaged temperature, rssi.
                String info = DeviceUtils.TimeUtils.getCurrentDateTime() + "," + User.getCurrentUser().email + "," + airpair + "," + category + "," + sensorId
                        + "," + positionByKey.get(airpair + sensorId) + ","
                        + Application.getPreferences().getInt(macByKey.get(airpair + sensorId) + "BATTERYAVERAGING", batteryLevel * 100) + "," + pressure + ","
                        + temperature + "," + rssi;
                appendLog(info);
            } catch (Exception e1) {
                Logger2.logException(e1);
            }
        }
        return sensorIntent;
    }

    /**
     * Packets containing neither "00EE" nor "FEEE" take the beacon path, with reading bytes at
     * offset 25; the others take the sensor path, with reading bytes at offset 17.
     */
    public void handleAdvertisement(BluetoothDevice bluetoothdevice, byte[] packetData, int rssi) {
        this.macAddr = bluetoothdevice.getAddress();
        rawHex = BaseActivity.bytesToHex(packetData);
        // Updates the shared static time; recordReadings and the throttle below compare against
        // it.
        currentTime = DeviceUtils.TimeUtils.getUnixTime();
        this.rssi = rssi;
        try {
            // Beacon path: the packet must contain the four-byte sequence isIBeacon looks for, and
            // its device must be known.
            if (rawHex.indexOf("00EE") == -1 && rawHex.indexOf("FEEE") == -1) {
                if (!isIBeacon(packetData))
                    return;
                // Announcement packets only tell the activity which airpair was seen and never
                // carry a reading.
                boolean isAnnouncement = rawHex.indexOf("001588011B0142CC9A1325009BED5621") != -1;
                boolean isKnown = knownAddresses.contains(macAddr);
                boolean isRegistered = airpairByMac.containsKey(macAddr);

                if (isAnnouncement) {
                    if (isKnown) {
                        Intent regPacketIntent = new Intent("com.norrarix.tire.scan");
                        if (isRegistered) {
                            // Registered source: airpair comes straight from the MAC, reported as
                            // category 6.
                            airpair = airpairByMac.get(macAddr);
                            regPacketIntent.putExtra("category", 6);
                        } else {
                            // Unregistered source: bytes 25 to 28 are decoded and then looked up
                            // as a short airpair key, reported as category 4; the result is null
                            // when no incar matches.
                            byte[] packetDataSegment = new byte[4];
                            System.arraycopy(packetData, 25, packetDataSegment, 0, 4);
                            airpair = BaseActivity.bytesToAirpair(packetDataSegment);
                            airpair = airpairByMac.get(airpair);
                            regPacketIntent.putExtra("category", 4);
                        }

                        regPacketIntent.putExtra("airpair", airpair);
                        // We have the airpair and need to broadcast it to the activity
                        Application.sendBroadcast(regPacketIntent);
                    }
                    return;
                }
                // Unknown devices are ignored for non-announcement beacon packets.
                if (!isKnown)
                    return;
                if (isRegistered) {
                    category = 3;
                    airpair = airpairByMac.get(macAddr);
                } else {
                    // Incar beacon: the 16 bytes from offset 9 are decoded into the full airpair.
                    byte[] packetDataSegment = new byte[16];
                    System.arraycopy(packetData, 9, packetDataSegment, 0, 16);
                    airpair = BaseActivity.bytesToAirpair(packetDataSegment);
                    Logger2.info(LOG_TAG, "Incar airpair " + airpair);
                    category = 1;
                    // Offered for connection only when scanning isn't suspended, the airpair is
                    // stored in preferences, and its PSETTING and OWNERSHIP flags are not false;
                    // otherwise the packet is parsed as a reading.
                    if (!suspended && Application.getPreferences().getBoolean(airpair + "PSETTING", true)
                            && Application.getPreferences().contains(airpair)
                            && Application.getPreferences().getBoolean(airpair + "OWNERSHIP", true)) {

                        // Remembered so connect() can open GATT on this device later.
                        connectedDevice = bluetoothdevice;

                        Intent paramPacketIntent = new Intent("com.norrarix.tire.scan");
                        paramPacketIntent.putExtra("category", category);
                        paramPacketIntent.putExtra("macAddr", macAddr);
                        paramPacketIntent.putExtra("state", 0);

                        // A first offer is sent at once; after that, an offer within 5 time units
                        // of the last one returns early. Example: last offer at 100, now 103, so
                        // it is dropped; at 105 it is sent and 105 is stored.
                        if (!lastIntentTimes.containsKey(macAddr)) {
                            lastIntentTimes.put(macAddr, currentTime);
                        } else {
                            if (!(currentTime < lastIntentTimes.get(macAddr) + 5))
                                lastIntentTimes.put(macAddr, currentTime);
                            else
                                return;
                        }

                        Application.sendBroadcast(paramPacketIntent);
                        return;
                    }
                }

                // Non-offered beacon packets carry their reading in bytes 25 to 28.
                byte[] packetDataSegment2 = new byte[4];
                System.arraycopy(packetData, 25, packetDataSegment2, 0, 4);

                parsePacket(packetDataSegment2);

                // A pressure below 10 overrides the category with an alert unless the
                // ISALERTATZEROPRESSURE default preference is false.
                if (pressure < 10 && Application.getDefaultPreferences().getBoolean("ISALERTATZEROPRESSURE", true)) {
                    if (!isRegistered) {
                        category = 4;
                    } else
                        category = 6;
                }

                // A true result means the reading was a repeat or has no known position, so
                // nothing is broadcast.
                if (recordReadings()) {
                    return;
                }
            } else {
                // Sensor path: only known MACs pass.
                if (!knownAddresses.contains(macAddr))
                    return;
                boolean isRegistered = airpairByMac.containsKey(macAddr);

                if (isRegistered) {
                    category = 3;
                    airpair = airpairByMac.get(macAddr);
                } else {
                    category = 2;
                    byte[] packetDataSegment = new byte[4];
                    // For an unregistered sensor, bytes 13 to 16 give the short airpair key,
                    // looked up in airpairByMac.
                    System.arraycopy(packetData, 13, packetDataSegment, 0, 4);
                    String key = BaseActivity.bytesToAirpair(packetDataSegment);
                    airpair = airpairByMac.get(key);
                }

                // Sensor path reading sits in bytes 17 to 20.
                byte[] packetDataSegment = new byte[4];
                System.arraycopy(packetData, 17, packetDataSegment, 0, 4);
                parsePacket(packetDataSegment);

                if (pressure < 10 && Application.getDefaultPreferences().getBoolean("ISALERTATZEROPRESSURE", true)) {
                    if (!isRegistered) {
                        category = 4;
                    }
                    else
                        this.category = 6;
                }

                // Readings whose airpair maps to no stored value, including a null airpair, are
                // dropped before recordReadings runs.
                if (!airpairByMac.containsValue(airpair) || recordReadings()) {
                    return;
                }
            }

            // Reached only when a reading passed every filter on either path.
            broadcastSensor();
        } catch (Exception e) {
            Logger2.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds a cached intent from a stored Sensor row so the app shows the last value before any
     * live packet arrives; nothing is broadcast.
     */
    public void restoreSensor(Sensor sensor) {
        try {
            // Defaults: category 2, error 2.
            int category = 2, error = 2;

            // A stored 1023 marks an incar-style value: category 1, error 2; every other value
            // uses error 6.
            if (sensor.pressure != null && Integer.valueOf(sensor.pressure) == 1023) {
                category = 1;
                error = 2;
            } else {
                // Category 4 for a pressure from 0 to 9 when zero-pressure alerts are on, or for a
                // pressure of exactly 3000.
                if (sensor.pressure >= 0 && sensor.pressure < 10 && Application.getDefaultPreferences().getBoolean("ISALERTATZEROPRESSURE", true)
                        || sensor.pressure == 3000)
                    category = 4;
                error = 6;
            }

            // Stored before buildIntent so the intent carries this time as "lastreadtime".
            lastReadTimes.put(sensor.airpair + sensor.tireId, sensor.btrReadOn);

            // Stored temperature gets the offset of 50 added back and battery is divided by 100,
            // matching the raw scale buildIntent expects. Example: 25 degrees and 3100 become 75
            // and 31.
            Intent sensorIntent = buildIntent(sensor.airpair, sensor.tireId, sensor.temprature + 50, sensor.btrReadLevel / 100, sensor.pressure, 0, sensor.macAddr,
                    category, error);
            // Marks the intent as restored rather than live.
            sensorIntent.putExtra("frommemory", true);

            pendingIntents.put(sensor.airpair + sensor.tireId, sensorIntent);
        } catch (Exception e) {
            Logger2.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * Same as restoreSensor for TireSensor rows, always with category 3 and error 2.
     */
    public void restoreTireSensor(TireSensor sensor) {
        try {
            lastReadTimes.put(sensor.tireAirpair + sensor.tireId, sensor.btrReadOn);

            // A null temperature becomes 50 (0 degrees) and a null pressure becomes 200.
            Intent sensorIntent = buildIntent(sensor.tireAirpair, sensor.tireId, 50 + (sensor.temprature != null ? sensor.temprature : 0), sensor.btrReadLevel / 100,
                    sensor.pressure != null ? sensor.pressure : 200, 0, sensor.macAddr, 3, 2);
            // Keeps the row's own airpair under "systemid", since the cache key uses tireAirpair.
            sensorIntent.putExtra("systemid", sensor.airpair);
            sensorIntent.putExtra("frommemory", true);

            pendingIntents.put(sensor.tireAirpair + sensor.tireId, sensorIntent);
        } catch (Exception e) {
            Logger2.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * Resets stored readings for one airpair and removes its cached intents so they are not synced
     * back.
     */
    public void clearAirpair(String airpair) {
        try {
            for (Sensor sensor : Sensor.listBy(false, false, "airpair", airpair)) {
                sensor.pressure = -1;
                sensor.temprature = 0;
                sensor.update();
                pendingIntents.remove(sensor.airpair + sensor.tireId);
                // Dropping the reference pressure and its log time makes recordReadings start the
                // average again from the next reading.
                Application.getPreferencesEditor().remove(sensor.macAddr + "REFERENCEPRESSURE").remove(sensor.macAddr + "REFERENCEPRESSURELOGTIME").commit();
            }

            // TireSensor rows are only removed from the cache; their stored values stay unchanged.
            for (TireSensor sensor : TireSensor.listBy(false, false, "airpair", airpair)) {
                pendingIntents.remove(sensor.tireAirpair + sensor.tireId);
            }
        } catch (Exception e) {
            Logger2.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * Writes cached readings back to the database for the current user, first for sensors of
     * enabled incars and then for active tire sensors; forceLevelSync takes battery from the
     * intent rather than from the stored average.
     */
    public void syncSensors(boolean forceLevelSync) {
        try {
            for (Incar incar : Incar.listBy("email", User.getCurrentUser().email)) {
                // Only incars whose airpair preference is true are synced, the same rule
                // loadSensors applies.
                if (Application.getPreferences().getBoolean(incar.airpair, false)) {
                    for (Sensor sen : Sensor.listBy(true, true, "airpair", incar.airpair)) {
                        // Sensors with status 0 keep their stored values.
                        if (sen.status == 0)
                            continue;

                        String key = incar.airpair + sen.tireId;
                        if (pendingIntents != null && pendingIntents.containsKey(key)) {
                            Intent intent = pendingIntents.get(key);

                            Long lastReadTime = intent.getLongExtra("lastreadtime", -1);
                            if (lastReadTime != -1)
                                sen.btrReadOn = lastReadTime;

                            Integer batteryLevel = intent.getIntExtra("battery", -1);
                            // Intent battery is on the 0-to-63 scale, so it is multiplied by 100
                            // to match the stored scale. Example: 31 becomes 3100.
                            if (batteryLevel != -1)
                                sen.btrReadLevel = forceLevelSync ? batteryLevel * 100
                                        : Application.getPreferences().getInt(sen.macAddr + "BATTERYAVERAGING", batteryLevel * 100);

                            Integer pressure = intent.getIntExtra("pressure", -1);
                            if (pressure != -1)
                                sen.pressure = pressure;

                            Integer temperature = intent.getIntExtra("temperature", -1);

                            if (temperature != -1)
                                sen.temprature = (temperature - 50);

                            // A cached 1023 at 10 degrees or below becomes the temperature plus
                            // 2051. Example: 5 degrees becomes 2056.
                            if (sen.pressure == 1023) {
                                if (sen.temprature <= 10)
                                    sen.pressure = sen.temprature + 2051;
                            }

                            // The notify flag is the inverse of forceLevelSync.
                            sen.updateAndNotify(!forceLevelSync);
                        }
                    }
                }
            }

            // Tire sensors always take battery from the stored average when one exists, whatever
            // forceLevelSync is.
            for (TireSensor sen : TireSensor.listBy(true, true, "email", User.getCurrentUser().email, "status", 1)) {
                String key = sen.tireAirpair + sen.tireId;
                if (pendingIntents != null && pendingIntents.containsKey(key)) {
                    Intent intent = pendingIntents.get(key);

                    Long lastReadTime = intent.getLongExtra("lastreadtime", -1);
                    if (lastReadTime != -1)
                        sen.btrReadOn = lastReadTime;

                    Integer batteryLevel = intent.getIntExtra("battery", -1);
                    if (batteryLevel != -1)
                        sen.btrReadLevel = Application.getPreferences().getInt(sen.macAddr + "BATTERYAVERAGING", batteryLevel * 100);

                    Integer pressure = intent.getIntExtra("pressure", -1);
                    if (pressure != -1)
                        sen.pressure = pressure;

                    Integer temperature = intent.getIntExtra("temperature", -1);

                    if (temperature != -1)
                        sen.temprature = (temperature - 50);

                    sen.updateAndNotify(!forceLevelSync);
                }
            }
        } catch (Exception e) {
            Logger2.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * Updates the hourly averages and returns true when the reading must not be broadcast: a
     * repeat within 5 time units or a key with no position.
     */
    protected boolean recordReadings() throws SQLException {
        String key = airpair + sensorId;

        long lastLogTime = Application.getPreferences().getLong(macAddr + "BATTERYAVERAGINGLOGTIME", -1);
        // Averages update at most once per 3600 time units per MAC, and never for incar readings
        // (category 1).
        if (!(lastLogTime != -1 && currentTime - lastLogTime < 3600 || category == 1)) {
            int batteryAveraging = Application.getPreferences().getInt(macAddr + "BATTERYAVERAGING", -1);
            float temperatureAveraging = Application.getPreferences().getFloat(macAddr + "TEMPERATUREAVERAGING", -1f);
            float newTemperatureAveraging;

            // Exponential average weighting the old value 4 to 1. Example: old 20, raw 75 (25
            // degrees) gives (80 + 25) / 5 = 21.
            if (temperatureAveraging == -1)
                newTemperatureAveraging = temperatureRaw - 50;
            else
                newTemperatureAveraging = ((temperatureAveraging * 4) + (temperatureRaw - 50)) / 5;

            // Seeds a missing battery average from the stored average times 100; if that is not
            // positive, it uses 3200, 3100 or 3000 for raw temperatures of at least 80, at least
            // 60, or lower.
            if (batteryAveraging == -1) {
                batteryAveraging = loadAverage(airpair, sensorId) * 100;
                if (batteryAveraging <= 0)
                    batteryAveraging = (temperatureRaw >= 80 ? 3200 : temperatureRaw >= 60 ? 3100 : 3000);
                Application.getPreferencesEditor().putInt(macAddr + "BATTERYAVERAGING", batteryAveraging).commit();
            }

            // Example: average 3000 and level 31 give round((12000 + 3100) / 5) = 3020.
            int newBatteryAveraging = (int) Math.round(((4 * batteryAveraging) + (100 * batteryLevel)) / 5.0);

            Application.getPreferencesEditor().putInt(macAddr + "BATTERYAVERAGING", newBatteryAveraging).putLong(macAddr + "BATTERYAVERAGINGLOGTIME", currentTime)
                    .putFloat(macAddr + "TEMPERATUREAVERAGING", newTemperatureAveraging).commit();

            try {
                appendBatteryLog(macAddr + "," + airpair + "," + positionByKey.get(key) + "," + DeviceUtils.TimeUtils.formatTime(currentTime) + ","
                        + batteryLevel * 100 + "," + batteryAveraging + "," + newBatteryAveraging + "," + temperatureAveraging + ","
                        + (temperatureRaw - 50) + "," + newTemperatureAveraging);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reference pressure uses the same hourly gate and the same exclusion of incar readings.
        long lastPressureLogTime = Application.getPreferences().getLong(macAddr + "REFERENCEPRESSURELOGTIME", -1);
        if (!(lastPressureLogTime != -1 && currentTime - lastPressureLogTime < 3600 || category == 1)) {
            float refPressureAveraging = Application.getPreferences().getFloat(macAddr + "REFERENCEPRESSURE", -1f);
            float newRefPressureAveraging;
            // Pressure divided by absolute temperature in kelvin, averaged 4 to 1. Example: 200 at
            // raw 75 gives 200 / 298.15, about 0.671.
            if (refPressureAveraging == -1)
                newRefPressureAveraging = pressure / (temperatureRaw - 50 + 273.15f);
            else
                newRefPressureAveraging = ((refPressureAveraging * 4) + (pressure / (temperatureRaw - 50 + 273.15f))) / 5;

            Application.getPreferencesEditor().putFloat(macAddr + "REFERENCEPRESSURE", newRefPressureAveraging).putLong(macAddr + "REFERENCEPRESSURELOGTIME", currentTime)
                    .commit();

            try {
                appendPressureLog(macAddr + "," + airpair + "," + positionByKey.get(key) + "," + DeviceUtils.TimeUtils.formatTime(currentTime) + ","
                        + refPressureAveraging + "," + pressure / (temperatureRaw - 50 + 273.15) + "," + newRefPressureAveraging);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // A key is a repeat only if its last raw hex is identical and its last accepted time is
        // less than 5 time units old; a changed packet always passes and resets both records.
        if (positionByKey.containsKey(key)) {
            // Check the last log type against the current log type
            if (lastRawReadings.containsKey(key)) {
                // If last raw reading was same as current raw reading &&
                if (lastRawReadings.get(key).equals(rawHex)) {
                    // If last tie reading for this sensor was less than 5 seconds ago
                    if (lastReadTimes.containsKey(key) && currentTime < lastReadTimes.get(key) + 5) {
                        return true;
                    }
                }
            }

            // Save last reading data
            lastRawReadings.put(key, rawHex);
            lastReadTimes.put(key, currentTime);
            return false;
        }

        // Readings of sensors without a known position are skipped
        return true;
    }

    /**
     * Sends a second broadcast on the ".external" action with the temperature already offset by 50
     * and the battery value passed through TireStatus.
     */
    public void broadcastExternal(String airpair, int sensorId, int temperatureRaw, int batteryLevel, int pressure, int rssi, String macAddr, int category,
            int errorCode) {
        Intent sensorIntent = new Intent("com.norrarix.tire.scan.external");
        sensorIntent.putExtra("airpair", airpair);
        sensorIntent.putExtra("position", positionByKey.get(airpair + sensorId));
        sensorIntent.putExtra("temperature", temperatureRaw - 50);
        sensorIntent.putExtra("macAddr", macAddr);
        // This lookup uses the advertising MAC directly, while buildIntent looks up the registered
        // MAC for the key.
        int temperature = (int) Application.getPreferences().getFloat(macAddr + "TEMPERATUREAVERAGING", temperatureRaw - 50);
        sensorIntent.putExtra(
                "battery",
                (batteryLevel < (temperature < 30 ? temperature < 10 ? 28 : 29 : 30) ? Application.getPreferences().getInt(macAddr + "BATTERYAVERAGING", -1) / 100
                        : batteryLevel));

        // TireStatus reads the intent filled so far and its battery result overwrites the
        // "battery" extra.
        TireStatus tireStatus = new TireStatus();
        tireStatus.setIntent(sensorIntent);

        sensorIntent.putExtra("battery", tireStatus.getBatteryLevel());

        sensorIntent.putExtra("pressure", pressure);
        sensorIntent.putExtra("lastreadtime", lastReadTimes.get(airpair + sensorId));

        Application.sendBroadcast(sensorIntent);
    }

    /**
     * Counts both incar keys and tire-sensor MACs, since both live in airpairByMac.
     */
    public boolean hasNoAirpairs() {
        return airpairByMac.isEmpty();
    }

    /**
     * Replaces all four lookup maps with new ones before loading, so a reload drops entries for
     * removed sensors; with no current user they stay empty.
     */
    public void loadSensors() {
        airpairByMac = new HashMap<String, String>();
        positionByKey = new HashMap<String, Integer>();
        macByKey = new HashMap<String, String>();
        knownAddresses = new ArrayList<String>();
        try {
            if (User.getCurrentUser() == null)
                return;
            for (Incar incar : Incar.listBy("email", User.getCurrentUser().email)) {
                if (Application.getPreferences().getBoolean(incar.airpair, false)) {
                    Logger2.debug(LOG_TAG, incar.macAddr + ">>" + incar.airpair.substring(12) + ">>" + incar.airpair);

                    // Incar entry keyed by the airpair after its first 12 characters, the form
                    // decoded from sensor packets.
                    airpairByMac.put(incar.airpair.substring(12), incar.airpair);
                    knownAddresses.add(incar.macAddr);
                    for (Sensor sensor : Sensor.listBy("airpair", incar.airpair)) {
                        Integer tirePosition = sensor.tirePos;
                        Integer sensorId = sensor.tireId;
                        Integer status = sensor.status;
                        Logger2.info(LOG_TAG, sensor.macAddr + "*>" + sensor.status);

                        // Sensors with a status other than 1 are skipped: not known, no position,
                        // no restored intent.
                        if (status != 1)
                            continue;

                        knownAddresses.add(sensor.macAddr);
                        String key = incar.airpair + sensorId;
                        // Stored positions start at 1 and are saved here as 0-based.
                        positionByKey.put(key, tirePosition - 1);
                        macByKey.put(key, sensor.macAddr);
                        restoreSensor(sensor);

                        Logger2.info(LOG_TAG, sensor.macAddr + ">>" + sensorId + ">>" + tirePosition);
                    }
                    for (TireSensor sensor : TireSensor.listBy(false, false, "airpair", incar.airpair)) {
                        Integer tirePosition = sensor.tirePos;
                        Integer sensorId = sensor.tireId;
                        Integer status = sensor.status;
                        Logger2.info(LOG_TAG, sensor.macAddr + "*>" + sensor.status);

                        // Tire sensors map their own MAC to their airpair, so their packets take
                        // the registered branch; unlike Sensor rows, every status is loaded and
                        // the position is kept unchanged.
                        airpairByMac.put(sensor.macAddr, sensor.tireAirpair);
                        knownAddresses.add(sensor.macAddr);
                        String key = sensor.tireAirpair + sensor.tireId;
                        positionByKey.put(key, tirePosition);
                        macByKey.put(key, sensor.macAddr);
                        restoreTireSensor(sensor);

                        Logger2.info(LOG_TAG, sensor.macAddr + ">>" + sensorId + ">>" + tirePosition);
                    }
                }
            }
        } catch (Exception e) {
            Logger2.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * Does nothing until an airpair has been decoded; the device used is the last one offered in
     * handleAdvertisement.
     */
    public void connect() {
        if (airpair == null)
            return;
        // The stored "secretKey" preference is passed to the callback, or null when it is not set.
        connectedDevice.connectGatt(Application.getContext(), false,
                new SettingsSyncGattCallback(airpair, Application.getPreferences().getString("secretKey", null)));
    }

    /**
     * Only forwards to handleAdvertisement, reordering the arguments.
     */
    @Override
    public void onLeScan(BluetoothDevice bluetoothdevice, int rssi, byte[] record) {
        handleAdvertisement(bluetoothdevice, record, rssi);
    }

}
