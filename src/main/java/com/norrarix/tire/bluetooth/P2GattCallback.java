/*
 * Runs the P2-specific part of pairing once the base class reports success. It reads version and
 * model characteristics, writes the encrypted user key to P2 units and reads the four tire-sensor
 * assignments. Control moves from one GATT callback to the next: the completed pairing reads EE03.
 * A P2 unit then gets the key on FAD3, a save command on FAB2, and reads of EE08 and EE09 whose
 * 14-byte values fill sensors before four Sensor records are created. Progress goes out by
 * broadcasting stateIntent, with state 5 when sensor data arrives and state 10 when done. isP2,
 * set from the model string, decides which branch each step takes.
 */
package com.norrarix.tire.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.norrarix.tire.activities.BaseActivity;
import com.norrarix.tire.crypto.SecureCipher;
import com.norrarix.tire.data.Sensor;
import com.norrarix.tire.utils.Application;
import com.norrarix.tire.utils.DeviceUtils;
import com.norrarix.tire.utils.DeviceUtils.TimeUtils;
import com.norrarix.tire.utils.GattUuids;
import com.norrarix.tire.utils.Logger2;

import java.util.Arrays;

public class P2GattCallback extends AirpairGattCallback {
    public static final String LOG_TAG = "g";
    /**
     * Stored by onAirpairSucceeded and null until then; isConnected, disconnect and resume check
     * it.
     */
    private BluetoothGatt gatt;

    int readStep = 1;
    /**
     * Indexed by tire position minus one. EE08 fills indexes 0 and 3 and EE09 fills 1 and 2 before
     * the Sensor records are built.
     */
    private ContentValues[] sensors = new ContentValues[4];

    public P2GattCallback(String aesKey, String airpairId) {
        this.airpairId = airpairId;
        this.aesKey = aesKey;
    }

    /**
     * Prints the six bytes in reverse order as colon-separated hex, so bytes 01 02 03 04 05 06
     * give "06:05:04:03:02:01". This undoes the byte reversal that SettingsSyncGattCallback
     * applies when it writes settings back.
     */
    private String formatMac(byte[] macData) {
        StringBuilder sb = new StringBuilder();
        for (int i = 5; i >= 0; i--) {
            sb.append(String.format("%02X", macData[i]));
            if (i > 0) sb.append(':');
        }
        return sb.toString();
    }

    @Override
    protected void onAirpairSucceeded(BluetoothGatt gatt) {
        Logger2.info("P2", "onAirpairSecceed");
        // The versions go into stateIntent before super runs, so the intent already holds them
        // while the base class handles success.
        stateIntent.putExtra("fwVersion", this.firmwareVersion);
        stateIntent.putExtra("hwVersion", this.hardwareVersion);

        if (productCode != null && productCode.startsWith("P2")) {
            // A preference flag keyed by airpairId plus "P2" marks this identifier as belonging to
            // a P2 model.
            Application.getPreferencesEditor().putBoolean(airpairId + "P2", true).commit();
        }

        super.onAirpairSucceeded(gatt);
        // Stored only after super returns, so the connection methods see it from then on.
        this.gatt = gatt;
    }

    @Override
    protected void onAirpairCompleted(final BluetoothGatt gatt) {
        Logger2.info("P2", "onAirpairCompleted");
        // P2 units only set the preference flag here and report state 5 later, when EE08 arrives;
        // other units report state 5 at once.
        if (isP2) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Application.getPreferencesEditor().putBoolean(airpairId + "P2", true).commit();
                }
            });
        } else {
            stateIntent.putExtra("state", 5);
            stateIntent.putExtra("airpair", airpairId);
            stateIntent.putExtra("fwVersion", firmwareVersion);
            stateIntent.putExtra("hwVersion", hardwareVersion);
            stateIntent.putExtra("macAddr", gatt.getDevice().getAddress());
            Application.sendBroadcast(stateIntent);
        }

        // In both branches EE03 is read 100 ms later on the main thread; if the read cannot be
        // started, pairing is treated as failed.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    readCharacteristic(gatt, GattUuids.fboServiceEeff, GattUuids.fboCharacteristicEe03);
                } catch (Exception e) {
                    onAirpairFailed(gatt);
                    Logger2.logException(e);
                    e.printStackTrace();
                }
            }
        }, 100L);
    }

    public boolean isConnected() {
        // Returns false before onAirpairSucceeded has stored gatt; otherwise the link state comes
        // from DeviceUtils.
        return gatt != null && DeviceUtils.isDeviceConnected(gatt.getDevice());
    }

    public void disconnect() {
        if (gatt != null) {
            // close() releases the Android GATT client after the link is dropped.
            gatt.disconnect();
            gatt.close();
        }
    }

    @Override
    protected void onAirpairFailed(BluetoothGatt gatt) {
        Logger2.info("P2", "onAirpairFailed");
        super.onAirpairFailed(gatt);
        // Disconnects only after the base class has handled the failure.
        gatt.disconnect();
    }

    public void reconnect() {
        // Cancels pairing when no live link exists; with a live link it continues at
        // finishAirpairStep.
        if (!isConnected()) {
            super.onAirpairCanceled(gatt);
        } else {
            super.finishAirpairStep(gatt);
        }
    }

    public void resume() {
        // Only a stored but disconnected gatt cancels; a null gatt still goes to startAirpair.
        if(gatt != null && !DeviceUtils.isDeviceConnected(gatt.getDevice())) {
            super.onAirpairCanceled(gatt);
        } else {
            super.startAirpair(gatt);
        }
    }

    @Override
    protected void onAirpairCanceled(BluetoothGatt gatt) {
        Logger2.info("P2", "onAirpairCanceled");
        super.onAirpairCanceled(gatt);
        gatt.disconnect();
    }

    @Override
    protected void writeAesKey(BluetoothGatt gatt) {
        String keyToSend;
        // Non-P2 units always get the stored key.
        if (!isP2) {
            keyToSend = this.aesKey;
        } else {
            // Alternate between the stored key and the default key on successive attempts
            boolean keyTried = Application.getPreferences().getBoolean(airpairId + "P2KEYTRIED", false);
            SharedPreferences.Editor editor;
            // When the flag is set, the stored key is sent and the flag is cleared. Otherwise the
            // fixed fallback key is sent and the flag is set, so the next attempt uses the other
            // key.
            if (keyTried) {
                keyToSend = this.aesKey;
                editor = Application.getPreferencesEditor().putBoolean(airpairId + "P2KEYTRIED", false);
            } else {
                keyToSend = "ZjkwYjczNDMyZDBi";
                editor = Application.getPreferencesEditor().putBoolean(airpairId + "P2KEYTRIED", true);
            }
            editor.commit();
        }
        // The chosen key is encrypted with sessionKey using AES/ECB with no padding and written to
        // FBE3 of service FBE0.
        byte[] aesKeyData = new SecureCipher.Builder(sessionKey)
                .setTransformation("AES/ECB/NoPadding")
                .setAlgorithm("sha256")
                .setIv(null)
                .encryptString(keyToSend).getBytes();
        writeBytes(gatt,
                GattUuids.fboServiceFbe0,
                GattUuids.fboCharacteristicFbe3,
                aesKeyData);
    }


    @Override
    public void onCharacteristicRead(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        try {
            // EE03 is read after onAirpairCompleted. P2 units go on to the key write; other units
            // report state 10 here and then fall through to the disconnect below.
            if (characteristic.getUuid().equals(GattUuids.fboCharacteristicEe03)) {
                if (isP2) {
                    Logger2.info("P2", "Writing user ID.");
                    byte[] aesKeyData = new SecureCipher.Builder(sessionKey)
                            .setTransformation("AES/ECB/NoPadding")
                            .setAlgorithm("sha256")
                            .setIv(null)
                            .encryptString(this.aesKey).getBytes();
                    // When this write to FAD3 completes, onCharacteristicWrite sends the save
                    // command to FAB2.
                    this.writeBytes(gatt,
                            GattUuids.fboServiceFad0,
                            GattUuids.fboCharacteristicFad3,
                            aesKeyData);
                    return;
                } else {
                    Logger2.info("P2", "NOT P2");
                    stateIntent.putExtra("state", 10);
                    Application.sendBroadcast(stateIntent);
                    wasConnected = true;
                }
            } else if (characteristic.getUuid().equals(GattUuids.fboCharacteristicEe08)) {
                readStep += 1;

                // A null value counts as failure. Otherwise the 14 bytes hold two sensors: bytes
                // 0-5 are a MAC with its tire id in byte 6, and bytes 7-12 are the other MAC with
                // its tire id in byte 13.
                if (characteristic.getValue() != null) {
                    // Sensor ID numbers
                    stateIntent.putExtra("state", 5);
                    stateIntent.putExtra("airpair", airpairId);
                    stateIntent.putExtra("fwVersion", firmwareVersion);
                    stateIntent.putExtra("hwVersion", hardwareVersion);
                    stateIntent.putExtra("macAddr", gatt.getDevice().getAddress());
                    Application.sendBroadcast(stateIntent);

                    Logger2.info("P2", "Front tire sensors: " + BaseActivity.bytesToHex(characteristic.getValue()));
                    sensors[0] = new ContentValues();
                    // Bytes 7-13 fill position 1 and bytes 0-6 fill position 4, the same order in
                    // which the settings sync places position 4 before position 1.
                    sensors[0].put("tireId", characteristic.getValue()[13]);
                    sensors[0].put("macAddr", formatMac(Arrays.copyOfRange(characteristic.getValue(), 7, 13)));
                    // A MAC of all FF or all 00 marks an empty slot and is stored as status 0; any
                    // other MAC gives status 1.
                    if (BaseActivity.bytesToHex(Arrays.copyOfRange(characteristic.getValue(), 7, 13)).equals("FFFFFFFFFFFF") ||
                            BaseActivity.bytesToHex(Arrays.copyOfRange(characteristic.getValue(), 7, 13)).equals("000000000000")) {
                        sensors[0].put("status", 0);
                    } else {
                        sensors[0].put("status", 1);
                    }

                    sensors[3] = new ContentValues();
                    sensors[3].put("tireId", characteristic.getValue()[6]);
                    sensors[3].put("macAddr", formatMac(Arrays.copyOfRange(characteristic.getValue(), 0, 6)));
                    if (BaseActivity.bytesToHex(Arrays.copyOfRange(characteristic.getValue(), 0, 6)).equals("FFFFFFFFFFFF") ||
                            BaseActivity.bytesToHex(Arrays.copyOfRange(characteristic.getValue(), 0, 6)).equals("000000000000")) {
                        sensors[3].put("status", 0);
                    } else {
                        sensors[3].put("status", 1);
                    }

                    // The rear sensors are read next, and that read's callback finishes the
                    // pairing.
                    readCharacteristic(gatt, GattUuids.fboServiceEeff, GattUuids.fboCharacteristicEe09);
                    return;
                } else
                    super.onAirpairFailed(gatt);
            } else if (characteristic.getUuid().equals(GattUuids.fboCharacteristicEe09)) {
                Logger2.info("P2", "Rear tire sensors: " + BaseActivity.bytesToHex(characteristic.getValue()));
                // Uses the same layout as EE08: bytes 7-13 fill position 2 and bytes 0-6 fill
                // position 3.
                sensors[1] = new ContentValues();
                sensors[1].put("tireId", characteristic.getValue()[13]);
                sensors[1].put("macAddr", formatMac(Arrays.copyOfRange(characteristic.getValue(), 7, 13)));
                if (BaseActivity.bytesToHex(Arrays.copyOfRange(characteristic.getValue(), 7, 13)).equals("FFFFFFFFFFFF") ||
                        BaseActivity.bytesToHex(Arrays.copyOfRange(characteristic.getValue(), 7, 13)).equals("000000000000")) {
                    sensors[1].put("status", 0);
                } else {
                    sensors[1].put("status", 1);
                }

                sensors[2] = new ContentValues();
                sensors[2].put("tireId", characteristic.getValue()[6]);
                sensors[2].put("macAddr", formatMac(Arrays.copyOfRange(characteristic.getValue(), 0, 6)));
                if (BaseActivity.bytesToHex(Arrays.copyOfRange(characteristic.getValue(), 0, 6)).equals("FFFFFFFFFFFF") ||
                        BaseActivity.bytesToHex(Arrays.copyOfRange(characteristic.getValue(), 0, 6)).equals("000000000000")) {
                    sensors[2].put("status", 0);
                } else {
                    sensors[2].put("status", 1);
                }

                // All four entries are set by now, because EE09 is only read after EE08 has filled
                // indexes 0 and 3. Each becomes a Sensor with tirePos i+1, mode 0 and the current
                // Unix time, saved through createAndNotify(true).
                for (int i = 0; i < 4; i++) {
                    Sensor sensor = new Sensor();
                    sensor.airpair = airpairId;
                    sensor.createdOn = String.valueOf(TimeUtils.getUnixTime());
                    sensor.macAddr = sensors[i].getAsString("macAddr");
                    sensor.mode = 0;
                    sensor.tireId = sensors[i].getAsInteger("tireId");
                    sensor.status = sensors[i].getAsInteger("status");
                    sensor.tirePos = i + 1;
                    sensor.createAndNotify(true);
                }

                // State 10 reports that pairing and the sensor import have finished.
                stateIntent.putExtra("state", 10);
                Application.sendBroadcast(stateIntent);
                wasConnected = true;
            } else if (characteristic.getUuid().equals(GattUuids.hardwareRevisionCharacteristic)) {
                this.hardwareVersion = characteristic.getStringValue(0);
                Logger2.info("P2", this.hardwareVersion);
                // compareTo is a plain string comparison, so version strings that sort at or after
                // FTR_ICU_R03.01.00 read the model number before notifications start.
                if (firmwareVersion.compareTo("FTR_ICU_R03.01.00") >= 0) {
                    readProductCode(gatt);
                    return;
                }
                startNotifications(gatt);
                return;
            } else if (characteristic.getUuid().equals(GattUuids.modelNumberCharacteristic)) {
                productCode = characteristic.getStringValue(0);
                Logger2.info("P2", productCode);
                // A model string starting with P2 turns on the P2 branches in writeAesKey,
                // onAirpairCompleted and the EE03 read.
                if (productCode.startsWith("P2")) {
                    isP2 = true;
                }
                startNotifications(gatt);
                return;
            } else {
                super.onCharacteristicRead(gatt, characteristic, status);
                return;
            }
            // Reached by the non-P2 EE03 path, after EE09 finishes, and when EE08 returns no
            // value.
            gatt.disconnect();
            return;
        } catch (Exception e) {
            // Any exception, including one from a value shorter than 14 bytes, fails the pairing
            // and drops the link.
            super.onAirpairFailed(gatt);
            gatt.disconnect();
            e.printStackTrace();
        }
    }

    @Override
    public void onCharacteristicWrite(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (characteristic.getUuid().equals(GattUuids.fboCharacteristicFad3)) {
            Logger2.info("P2", "User ID wrote.");
            // The save command is sent 100 ms later on the main thread.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        Logger2.info("P2", "Saving user ID.");
                        // This two-byte command is written to FAB2, and its write callback
                        // compares the written value with the same bytes.
                        byte[] saveCommand = new byte[]{(byte) 0x89, (byte) 0x14};
                        P2GattCallback.this.writeBytes(gatt,
                                GattUuids.fboServiceFab0,
                                GattUuids.fboCharacteristicFab2,
                                saveCommand);
                    } catch (Exception e) {
                        P2GattCallback.super.onAirpairFailed(gatt);
                        gatt.disconnect();
                        e.printStackTrace();
                    }
                }
            }, 100L);
        } else if (characteristic.getUuid().equals(GattUuids.fboCharacteristicFab2)) {
            Logger2.info("P2", "User ID saved.");
            // Only a value that matches the save command moves on to reading EE08; any other value
            // stops the sequence at this point.
            if (Arrays.equals(characteristic.getValue(), new byte[]{(byte) 0x89, (byte) 0x14})) {
                try {
                    this.readCharacteristic(gatt,
                            GattUuids.fboServiceEeff,
                            GattUuids.fboCharacteristicEe08);
                    return;
                } catch (Exception e) {
                    super.onAirpairFailed(gatt);
                    gatt.disconnect();
                    e.printStackTrace();
                }
            }
        } else
            super.onCharacteristicWrite(gatt, characteristic, status);
    }
}
