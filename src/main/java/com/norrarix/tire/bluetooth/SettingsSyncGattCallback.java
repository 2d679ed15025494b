/*
 * Writes the stored tire-sensor assignments and pressure thresholds for one unit over GATT after
 * pairing completes. The constructor builds every byte block up front from Sensor rows, the Incar
 * mode and shared preferences. The GATT callbacks then walk a fixed chain: each read of EE03,
 * EE08, EE09, EE05 and EE06 triggers the write of the next block, and a read of EE07 ends the
 * chain. At the end requestDisconnect updates the sync preferences and, when shares exist, pushes
 * the settings to the cloud.
 */
package com.norrarix.tire.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.norrarix.tire.activities.BaseActivity;
import com.norrarix.tire.data.Incar;
import com.norrarix.tire.data.Sensor;
import com.norrarix.tire.data.Share;
import com.norrarix.tire.internet.CloudSyncTask;
import com.norrarix.tire.utils.Application;
import com.norrarix.tire.utils.DeviceUtils;
import com.norrarix.tire.utils.DeviceUtils.TimeUtils;
import com.norrarix.tire.utils.GattUuids;
import com.norrarix.tire.utils.Logger2;
import com.norrarix.tire.utils.TireStatus;

import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

public class SettingsSyncGattCallback extends AirpairGattCallback {
    public static final String LOG_TAG = "i";
    private byte[] frontSettings;
    private byte[] rearSettings;
    private byte[] frontCalibration;
    private byte[] rearCalibration;
    /**
     * These eight fixed bytes are written to EE07 as the last block.
     */
    private byte[] sensorConfig = {0x0a, 0x46, (byte) 0xfc, 0x08, (byte) 0x98, 0x08, 0x34, 0x08};

    public SettingsSyncGattCallback(String airpairId, String aesKey) {
        this.airpairId = airpairId;
        this.aesKey = aesKey;

        loadSettings();
    }

    private void loadSettings() {
        try {
            List<Sensor> sensors = Sensor.listBy("airpair", airpairId);
            // Holds one 7-byte entry per tire position 1 to 4, so tirePos must lie in that range.
            byte[] keyArray[] = new byte[4][];

            for (Sensor sensor : sensors) {
                int tirePos = sensor.tirePos;
                int tireId = sensor.tireId;
                String macAddr = sensor.macAddr;

                // A sensor whose status is not 1 is sent with an all-FF MAC, which the pairing
                // read treats as an empty slot.
                if (sensor.status != 1) macAddr = "FF:FF:FF:FF:FF:FF";

                // Each entry is the reversed MAC followed by the tire id byte; MAC
                // 01:02:03:04:05:06 with tire id 3 gives 06 05 04 03 02 01 03.
                keyArray[tirePos - 1] = BaseActivity.concatBytes( BaseActivity.reverseBytes( BaseActivity.hexToBytes(DeviceUtils.stripColons(macAddr) )), new byte[]{ (byte) tireId});
                Logger2.info(LOG_TAG, sensor.macAddr + ">>" + tireId + ">>" + tirePos);
            }

            // Positions 4 then 1 make the front block and positions 3 then 2 make the rear block,
            // 14 bytes each, in the layout that P2GattCallback parses from EE08 and EE09.
            frontSettings = BaseActivity.concatBytes(keyArray[3], keyArray[0]);
            rearSettings = BaseActivity.concatBytes(keyArray[2], keyArray[1]);

            Logger2.info("P2", "Sync front: " + BaseActivity.bytesToHex(frontSettings) + ", rear: " + BaseActivity.bytesToHex(rearSettings));
            loadCalibration();
        } catch (Exception e) {
            Logger2.logException(e);
            e.printStackTrace();
            Logger2.info(LOG_TAG, "Error while reading in-car unit settings.");
        }
    }

    private void loadCalibration() {
        int mode = 0;
        try {
            // If the Incar row cannot be read, mode stays 0.
            mode = Incar.getOneBy("airpair", airpairId).mode;
        } catch (Exception e) {
            Logger2.logException(e);
            e.printStackTrace();
        }

        int defaultThreshold = TireStatus.defaultThresholds[mode];

        // Each axle has six values. Five come from preferences keyed by airpairId, all defaulting
        // to the mode's threshold except FU_L1 and RU_L1, which default to 349. The sixth is
        // always 0, and doublesToShortBytes packs them as shorts.
        double[] frontThresholds = new double[6];
        frontThresholds[0] = Application.getPreferences().getLong(airpairId + "FL_L1", defaultThreshold);
        frontThresholds[1] = Application.getPreferences().getLong(airpairId + "FU_L1", 349);
        frontThresholds[2] = Application.getPreferences().getLong(airpairId + "FL_L2", defaultThreshold);
        frontThresholds[3] = Application.getPreferences().getLong(airpairId + "FU_L2", defaultThreshold);
        frontThresholds[4] = Application.getPreferences().getLong(airpairId + "FL_L3", defaultThreshold);
        frontThresholds[5] = 0;

        frontCalibration = BaseActivity.doublesToShortBytes(frontThresholds);

        double[] rearThresholds = new double[6];
        rearThresholds[0] = Application.getPreferences().getLong(airpairId + "RL_L1", defaultThreshold);
        rearThresholds[1] = Application.getPreferences().getLong(airpairId + "RU_L1", 349);
        rearThresholds[2] = Application.getPreferences().getLong(airpairId + "RL_L2", defaultThreshold);
        rearThresholds[3] = Application.getPreferences().getLong(airpairId + "RU_L2", defaultThreshold);
        rearThresholds[4] = Application.getPreferences().getLong(airpairId + "RL_L3", defaultThreshold);
        rearThresholds[5] = 0;

        rearCalibration = BaseActivity.doublesToShortBytes(rearThresholds);
    }

    @Override
    protected void onAirpairSucceeded(BluetoothGatt gatt) {
        super.onAirpairSucceeded(gatt);
        // Goes straight on to the base class's next pairing step.
        finishAirpairStep(gatt);
    }

    @Override
    protected void onAirpairCompleted(BluetoothGatt gatt) {
        // Settings that failed to load (rearCalibration is set last) are not written; the sync stays pending.
        if (rearCalibration == null) {
            gatt.disconnect();
            return;
        }
        this.readCharacteristic(gatt, GattUuids.fboServiceEeff, GattUuids.fboCharacteristicEe03);
    }

    @Override
    protected void requestDisconnect(BluetoothGatt gatt) {
        // Sets PSETTING to false and stamps SYNCTIME before any cloud work.
        Application.getPreferencesEditor()
                .putBoolean(airpairId + "PSETTING", false)
                .putString(airpairId + "SYNCTIME", TimeUtils.getCurrentDateTime())
                .commit();

        try {
            // Only SQLException is caught here, and super.requestDisconnect still runs after it.
            if (Share.listBy("airpair", airpairId).size() > 0) {
                // There is an active share so upload new settings
                Incar incar = Incar.getOneBy("airpair", airpairId);
                incar.getCrudListener().onSettingPush(incar);
                CloudSyncTask.run();
            }
        } catch (SQLException e) {
            Logger2.logException(e);
            e.printStackTrace();
        }

        super.requestDisconnect(gatt);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            UUID service;
            UUID characteristicUuid;
            byte[] dataToWrite;

            // Each branch matches the characteristic written in the step before, so the chain
            // moves on only as those read callbacks arrive.
            if (characteristic.getUuid().equals(GattUuids.fboCharacteristicEe03)) {
                service = GattUuids.fboServiceEeff;
                characteristicUuid = GattUuids.fboCharacteristicEe08;
                dataToWrite = frontSettings;
            }
            else if (characteristic.getUuid().equals(GattUuids.fboCharacteristicEe08)) {
                service = GattUuids.fboServiceEeff;
                characteristicUuid = GattUuids.fboCharacteristicEe09;
                dataToWrite = rearSettings;
            }
            else if (characteristic.getUuid().equals(GattUuids.fboCharacteristicEe09)) {
                service = GattUuids.fboServiceEeff;
                characteristicUuid = GattUuids.fboCharacteristicEe05;
                dataToWrite = frontCalibration;
            }
            else if (characteristic.getUuid().equals(GattUuids.fboCharacteristicEe05)) {
                service = GattUuids.fboServiceEeff;
                characteristicUuid = GattUuids.fboCharacteristicEe06;
                dataToWrite = rearCalibration;
            }
            else if (characteristic.getUuid().equals(GattUuids.fboCharacteristicEe06)) {
                service = GattUuids.fboServiceEeff;
                characteristicUuid = GattUuids.fboCharacteristicEe07;
                dataToWrite = sensorConfig;
            }
            else if (characteristic.getUuid().equals(GattUuids.fboCharacteristicEe07)) {
                requestDisconnect(gatt);
                return;
            }
            else {
                super.onCharacteristicRead(gatt, characteristic, status);
                return;
            }

            this.writeBytes(gatt, service, characteristicUuid, dataToWrite);
        }
        else {
            // A failed read disconnects without calling onAirpairFailed.
            Logger2.info(LOG_TAG, "Read failed. " + characteristic.getUuid().toString());
            gatt.disconnect();
        }
    }
}
