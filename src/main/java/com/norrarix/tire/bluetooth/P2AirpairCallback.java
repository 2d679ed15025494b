/*
 * Runs the pairing flow for units that, once ownership is updated, also read their paired tire
 * sensors and store them. When the shared handshake reaches step 11, onAirpairCompleted reads Ee03
 * after 100 ms. For P2 units this leads to writing the encrypted aesKey to Fad3 and a two-byte
 * value to Fab2, then reads of Ee08 and Ee09, each holding two sensor records. The four records
 * are collected in sensorValues and saved as Sensor rows for positions 1 to 4. USER_ID_INVALID's
 * code is then broadcast and the connection is closed.
 */
package com.norrarix.tire.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.ContentValues;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.norrarix.tire.activities.BaseActivity;
import com.norrarix.tire.crypto.SecureCipher;
import com.norrarix.tire.data.Sensor;
import com.norrarix.tire.utils.Logger2;
import com.norrarix.tire.utils.Application;
import com.norrarix.tire.utils.GattUuids;
import com.norrarix.tire.utils.DeviceUtils.TimeUtils;

import java.util.Arrays;

public class P2AirpairCallback extends AirpairGattCallback {

    public static final String P2_TAG = "e";
    /**
     * Indexed by tire position minus one: Ee08 fills slots 0 and 3 and Ee09 fills slots 1 and 2,
     * so Ee08 must be read first.
     */
    private ContentValues[] sensorValues = new ContentValues[4];

    public P2AirpairCallback(String aesKey, String airpairId) {
        this.airpairId = airpairId;
        this.aesKey = aesKey;
    }

    /**
     * Reads the first six bytes in reverse as uppercase hex pairs joined by colons, so
     * {0x01,...,0x06} becomes "06:05:04:03:02:01"; a negative byte such as -1 prints as "FF".
     */
    private String bytesToMac(byte[] macBytes) {
        StringBuilder macStr = new StringBuilder();

        for (int i = 5; i >= 0; i--) {
            macStr.append(String.format("%02X", macBytes[i]));

            if (i > 0)
                macStr.append(':');
        }

        return macStr.toString();
    }

    @Override
    protected void onAirpairSucceeded(BluetoothGatt gatt) {
        Logger2.info("P2(F)", "onAirpairSecceed");

        // Records in preferences, under airpairId followed by "P2", that this unit reported a P2
        // model; commit writes it synchronously.
        if (productCode != null && productCode.startsWith("P2"))
            Application.getPreferencesEditor().putBoolean(airpairId + "P2", true).commit();

        stateIntent.putExtra("fwVersion", firmwareVersion);
        stateIntent.putExtra("hwVersion", hardwareVersion);

        super.onAirpairSucceeded(gatt);
    }

    @Override
    protected void onAirpairCompleted(final BluetoothGatt gatt) {
        Logger2.info("P2(F)", "onAirpairCompleted");

        // Non-P2 units report completion here with the id, versions and MAC; P2 units report it
        // later, from the Ee08 read.
        if (!isP2) {
            stateIntent.putExtra("state", 5);
            stateIntent.putExtra("airpair", airpairId);
            stateIntent.putExtra("fwVersion", firmwareVersion);
            stateIntent.putExtra("hwVersion", hardwareVersion);
            stateIntent.putExtra("macAddr", gatt.getDevice().getAddress());

            Application.sendBroadcast(stateIntent);
        }

        // Runs 100 ms later on the main thread; if the read fails to start, this class's
        // onAirpairFailed handles it, which also disconnects.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    readCharacteristic(gatt, GattUuids.fboServiceEeff, GattUuids.fboCharacteristicEe03);
                } catch (Exception ex) {
                    onAirpairFailed(gatt);
                    Logger2.logException(ex);

                    ex.printStackTrace();
                }
            }
        }, 100);
    }

    @Override
    protected void onAirpairFailed(BluetoothGatt gatt) {
        Logger2.info("P2(F)", "onAirpairFailed");

        super.onAirpairFailed(gatt);

        gatt.disconnect();
    }

    @Override
    protected void onAirpairCanceled(BluetoothGatt gatt) {
        Logger2.info("P2(F)", "onAirpairCanceled");

        super.onAirpairCanceled(gatt);

        gatt.disconnect();
    }

    @Override
    protected void writeAesKey(BluetoothGatt gatt) {
        // P2 units receive the fixed string in Fbe3 and their aesKey later in Fad3; other units
        // receive aesKey here.
        writeText(gatt, GattUuids.fboServiceFbe0, GattUuids.fboCharacteristicFbe3, new SecureCipher.Builder(sessionKey)
                .setTransformation("AES/ECB/NoPadding").setAlgorithm("sha256").setIv(null)
                .encryptString(isP2 ? "ZjkwYjczNDMyZDBi" : aesKey));
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        try {
            // For P2 units, aesKey is written to Fad3 and the flow waits for that write's
            // callback; other units end pairing with code 10 and fall through to the disconnect at
            // the end.
            if (characteristic.getUuid().equals(GattUuids.fboCharacteristicEe03)) {
                if (isP2) {
                    Logger2.info("P2(F)", "Writing user ID.");

                    writeText(gatt, GattUuids.fboServiceFad0, GattUuids.fboCharacteristicFad3,
                            new SecureCipher.Builder(sessionKey).setTransformation("AES/ECB/NoPadding").setAlgorithm("sha256")
                                    .setIv(null).encryptString(aesKey));

                    return;
                } else {
                    Logger2.info("P2(F)", "NOT P2");

                    stateIntent.putExtra("state", AirpairState.USER_ID_INVALID.code);
                    Application.sendBroadcast(stateIntent);

                    wasConnected = true;
                }
            } else if (characteristic.getUuid().equals(GattUuids.fboCharacteristicEe08)) {
                // A null value broadcasts only the base failure code 7 and then reaches the
                // disconnect at the end.
                if (characteristic.getValue() != null) {
                    stateIntent.putExtra("state", 5);
                    stateIntent.putExtra("airpair", airpairId);
                    stateIntent.putExtra("fwVersion", firmwareVersion);
                    stateIntent.putExtra("hwVersion", hardwareVersion);
                    stateIntent.putExtra("macAddr", gatt.getDevice().getAddress());

                    Application.sendBroadcast(stateIntent);

                    Logger2.info("P2(F)", "Front tire sensors: " + BaseActivity.bytesToHex(characteristic.getValue()));

                    // The value holds two 7-byte records: bytes 7-12 are the MAC and byte 13 the
                    // tireId for slot 0, and bytes 0-6 do the same for slot 3; a value shorter
                    // than 14 bytes throws and goes to the catch.
                    sensorValues[0] = new ContentValues();

                    sensorValues[0].put("tireId", characteristic.getValue()[13]);
                    sensorValues[0].put("macAddr", bytesToMac(Arrays.copyOfRange(characteristic.getValue(), 7, 13)));
                    // status is 0 when the hex form of the six MAC bytes equals "FFFFFFFFFFFF",
                    // otherwise 1.
                    sensorValues[0].put("status", BaseActivity.bytesToHex(Arrays.copyOfRange(characteristic.getValue(), 7, 13))
                            .equals("FFFFFFFFFFFF") ? 0 : 1);

                    sensorValues[3] = new ContentValues();

                    sensorValues[3].put("tireId", characteristic.getValue()[6]);
                    sensorValues[3].put("macAddr", bytesToMac(Arrays.copyOfRange(characteristic.getValue(), 0, 6)));
                    sensorValues[3].put("status", BaseActivity.bytesToHex(Arrays.copyOfRange(characteristic.getValue(), 0, 6))
                            .equals("FFFFFFFFFFFF") ? 0 : 1);

                    // Chains to the Ee09 read and returns, so the disconnect at the end is
                    // skipped.
                    readCharacteristic(gatt, GattUuids.fboServiceEeff, GattUuids.fboCharacteristicEe09);

                    return;
                } else
                    super.onAirpairFailed(gatt);
            } else if (characteristic.getUuid().equals(GattUuids.fboCharacteristicEe09)) {
                // Uses the same layout as Ee08, with bytes 7-13 going to slot 1 and bytes 0-6 to
                // slot 2; slots 0 and 3 must already hold the Ee08 records, or the loop below
                // throws.
                Logger2.info("P2(F)", "Rear tire sensors: " + BaseActivity.bytesToHex(characteristic.getValue()));

                sensorValues[1] = new ContentValues();

                sensorValues[1].put("tireId", characteristic.getValue()[13]);
                sensorValues[1].put("macAddr", bytesToMac(Arrays.copyOfRange(characteristic.getValue(), 7, 13)));
                sensorValues[1].put("status", BaseActivity.bytesToHex(Arrays.copyOfRange(characteristic.getValue(), 7, 13))
                        .equals("FFFFFFFFFFFF") ? 0 : 1);

                sensorValues[2] = new ContentValues();

                sensorValues[2].put("tireId", characteristic.getValue()[6]);
                sensorValues[2].put("macAddr", bytesToMac(Arrays.copyOfRange(characteristic.getValue(), 0, 6)));
                sensorValues[2].put("status", BaseActivity.bytesToHex(Arrays.copyOfRange(characteristic.getValue(), 0, 6))
                        .equals("FFFFFFFFFFFF") ? 0 : 1);

                Sensor sensor;

                // Saves one Sensor per slot with tirePos index+1, so Ee08's records become
                // positions 1 and 4 and Ee09's become 2 and 3; mode is always 0 and tireId keeps
                // the signed byte value.
                for (int index = 0; index < 4; index++) {
                    sensor = new Sensor();

                    sensor.airpair = airpairId;
                    sensor.createdOn = String.valueOf(TimeUtils.getUnixTime());
                    sensor.macAddr = sensorValues[index].getAsString("macAddr");
                    sensor.mode = 0;
                    sensor.tireId = sensorValues[index].getAsInteger("tireId");
                    sensor.status = sensorValues[index].getAsInteger("status");
                    sensor.tirePos = index + 1;

                    sensor.createAndNotify(true);
                }

                // Code 10 marks the end of the sensor import; control then falls through to the
                // disconnect.
                stateIntent.putExtra("state", AirpairState.USER_ID_INVALID.code);
                Application.sendBroadcast(stateIntent);

                wasConnected = true;
            } else if (characteristic.getUuid().equals(GattUuids.hardwareRevisionCharacteristic)) {
                hardwareVersion = characteristic.getStringValue(0);

                Logger2.info("P2(F)", hardwareVersion);

                // Uses the same lexicographic firmware threshold as the legacy flow; returning
                // here skips the disconnect at the end.
                if (firmwareVersion.compareTo("FTR_ICU_R03.01.00") >= 0)
                    readProductCode(gatt);
                else
                    startNotifications(gatt);

                return;
            } else if (characteristic.getUuid().equals(GattUuids.modelNumberCharacteristic)) {
                productCode = characteristic.getStringValue(0);

                Logger2.info("P2(F)", productCode);

                if (productCode.startsWith("P2"))
                    isP2 = true;

                startNotifications(gatt);

                return;
            } else {
                super.onCharacteristicRead(gatt, characteristic, status);

                return;
            }

            // Reached from the non-P2 Ee03 branch, a null Ee08 value and the finished Ee09 import.
            gatt.disconnect();
        } catch (Exception ex) {
            // Any exception in the branches above, such as a short value or an empty slot, reports
            // failure and disconnects through this class's override.
            onAirpairFailed(gatt);
            Logger2.logException(ex);

            ex.printStackTrace();
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Uses the same Fad3-then-Fab2 sequence as the legacy flow, but a matching Fab2 value goes
        // on to the Ee08 sensor read instead of finishing.
        if (characteristic.getUuid().equals(GattUuids.fboCharacteristicFad3)) {
            Logger2.info("P2(F)", "User ID wrote.");

            try {
                SystemClock.sleep(100);

                Logger2.info("P2(F)", "Saving user ID.");

                writeBytes(gatt, GattUuids.fboServiceFab0, GattUuids.fboCharacteristicFab2, new byte[]{-119, 20});
            } catch (Exception ex) {
                super.onAirpairFailed(gatt);

                gatt.disconnect();

                ex.printStackTrace();
            }
        } else if (characteristic.getUuid().equals(GattUuids.fboCharacteristicFab2)) {
            Logger2.info("P2(F)", "User ID saved.");

            if (Arrays.equals(characteristic.getValue(), new byte[]{-119, 20})) {
                try {
                    readCharacteristic(gatt, GattUuids.fboServiceEeff, GattUuids.fboCharacteristicEe08);
                } catch (Exception ex) {
                    super.onAirpairFailed(gatt);

                    gatt.disconnect();

                    ex.printStackTrace();
                }
            }
        } else {
            Logger2.info("P2(F)", "onCharacteristicWrite NOT P2.");

            super.onCharacteristicWrite(gatt, characteristic, status);
        }
    }
}
