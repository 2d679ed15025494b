/*
 * Runs the pairing dialogue with a sensor after airpair, driven by write confirmations on Fab2.
 * Writing {10,20} triggers a delayed read of Fad3. The Fad3 value chooses between writing {112,20}
 * first, whose confirmation then writes {11,20}, or writing {11,20} directly. A confirmed {11,20}
 * reads Ee0f (signal strength) when present, and then Ee03. The rest matches the car id, writes
 * the sensor byte and power-save flag, broadcasts state 10 with a signal flag, and disconnects on
 * the Ee0b read.
 */
package com.norrarix.tire.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Looper;

import com.norrarix.tire.activities.BaseActivity;
import com.norrarix.tire.utils.Application;
import com.norrarix.tire.utils.GattUuids;
import com.norrarix.tire.utils.Logger2;

import java.util.UUID;

public class PlusGattCallback extends AirpairGattCallback {
    public final static String logTag = "";
    private boolean powerSave = false;
    /**
     * Starts at 800, so a sensor without Ee0f reports fobosignalplus false, because 800 > 800 is
     * false.
     */
    private Integer signalStrength;
    private Integer sensor;
    private Integer position;
    public static boolean plusHandled = false;
    private boolean matched = false;

    public PlusGattCallback(String airpairId, String carAirpair, int sensor, int position, boolean powerSave) {
        this.aesKey = "0000000000000000";
        this.airpairId = airpairId;
        this.carAirpair = carAirpair;
        this.sensor = sensor;
        this.position = position;
        this.powerSave = powerSave;

        this.signalStrength = 800;
    }

    @Override
    protected void onAirpairSucceeded(BluetoothGatt gatt) {

        boolean isPlus = Application.getPreferences().getBoolean(carAirpair + "ISPLUS", false);
        // Here the extra airpair round is also skipped when the version digits parse to 3.
        if (isPlus && Integer.valueOf(this.firmwareVersion.substring(9, 11)) != 2 && Integer.valueOf(this.firmwareVersion.substring(9, 11)) != 3 && !plusHandled) {
            plusHandled = true;
            startAirpair(gatt);
        } else {
            finishAirpairStep(gatt);
        }
    }

    @Override
    protected void onAirpairCompleted(BluetoothGatt gatt) {
        byte[] bytes = new byte[]{(byte) 10, (byte) 20};
        writeBytes(gatt, GattUuids.fboServiceFab0, GattUuids.fboCharacteristicFab2, bytes);
    }

    @Override
    public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
        if (characteristic.getUuid().equals(GattUuids.fboCharacteristicEe0f)) {
            // FORMAT_UINT32 reads little-endian, so bytes 0x21,0x03,0,0 give 801, which later sets
            // fobosignalplus to true.
            this.signalStrength = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0);

            readCharacteristic(gatt, GattUuids.fboServiceEefe, GattUuids.fboCharacteristicEe03);
        } else if (characteristic.getUuid().equals(GattUuids.fboCharacteristicEe03)) {
            String text = BaseActivity.bytesToPrintableString(characteristic.getValue());
            Logger2.info(logTag, text +"->"+ carAirpair +"->"+sensor);
            // Same id check as in the other pairing callback: a match broadcasts state 9 and
            // writes the car id back to Ee03.
            if (!matched && (text.equals(carAirpair) || text.equals("0000000000000000"))) {
                matched = true;
                stateIntent.putExtra("state", 9);
                Application.sendBroadcast(stateIntent);
                writeText(gatt, GattUuids.fboServiceEefe, GattUuids.fboCharacteristicEe03, carAirpair);
            } else if (matched) {
                byte[] bytes = new byte[]{sensor.byteValue()};
                writeBytes(gatt, GattUuids.fboServiceEefe, GattUuids.fboCharacteristicEe04, bytes);
            } else {
                // Any mismatch ends pairing.
                onAirpairFailed(gatt);
                gatt.disconnect();
            }
        } else if (characteristic.getUuid().equals(GattUuids.fboCharacteristicEe04)) {
            final byte[] yesBytes = new byte[]{(byte) 1};
            final byte[] noBytes = new byte[]{(byte) 0};
            // The power-save flag is written as 1 when on and 0 when off, and state 10 goes out
            // right away instead of after the Ee0b read.
            writeBytes(gatt, GattUuids.fboServiceEefe, GattUuids.fboCharacteristicEe0b, (!this.powerSave) ? noBytes : yesBytes);
            stateIntent.putExtra("state", 10);
            stateIntent.putExtra("fwVersion", this.firmwareVersion);
            stateIntent.putExtra("hwVersion", this.hardwareVersion);
            stateIntent.putExtra("macAddr", gatt.getDevice().getAddress());
            stateIntent.putExtra("position", this.position);
            stateIntent.putExtra("sensor", this.sensor);
            stateIntent.putExtra("fobosignalplus", signalStrength > 800);
            Application.sendBroadcast(stateIntent);
        } else if (characteristic.getUuid().equals(GattUuids.fboCharacteristicEe0b)) {
            // Reading Ee0b back is the final step, and wasConnected is set before disconnecting.
            wasConnected = true;
            gatt.disconnect();
        } else if (characteristic.getUuid().equals(GattUuids.fboCharacteristicFad3)) {
            // The chip setting is the unsigned byte at offset 6 of the Fad3 value.
            final int  value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,6);
            Logger2.info("", value + "");

            // Only version 3 firmware whose setting is not 1 gets {112,20}, and the write handler
            // follows that with {11,20}. Every other case goes straight to {11,20}.
            if(Integer.valueOf(this.firmwareVersion.substring(9, 11)) == 3 && value!=1) {
                Logger2.info("", "Need to write pressure chip setting.");
                byte[] bytes = new byte[]{(byte) 112, (byte) 20};
                writeBytes(gatt, GattUuids.fboServiceFab0, GattUuids.fboCharacteristicFab2, bytes);
            }
            else {
                Logger2.info("", "No need to write pressure chip setting.");
                byte[] bytes = new byte[]{(byte) 11, (byte) 20};
                writeBytes(gatt, GattUuids.fboServiceFab0, GattUuids.fboCharacteristicFab2, bytes);
            }
        } else {
            // Every other characteristic is left to AirpairGattCallback.
            super.onCharacteristicRead(gatt, characteristic, status);
        }
    }

    @Override
    public void onCharacteristicWrite(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (characteristic.getUuid().equals(GattUuids.fboCharacteristicFab2)) {
            // {11,20} is the last Fab2 command. Its confirmation starts the id exchange at Ee0f if
            // the device has it, or otherwise at Ee03.
            if (characteristic.getValue().length >= 2 && characteristic.getValue()[0] == 11 && characteristic.getValue()[1] == 20) {
                UUID service = GattUuids.fboServiceEefe;
                UUID nextCharacteristic = null;
                if (gatt.getService(service).getCharacteristic(GattUuids.fboCharacteristicEe0f) == null) {
                    nextCharacteristic = GattUuids.fboCharacteristicEe03;
                } else {
                    nextCharacteristic = GattUuids.fboCharacteristicEe0f;
                }
                readCharacteristic(gatt, GattUuids.fboServiceEefe, nextCharacteristic);
            }
            else if (characteristic.getValue().length >= 2 && characteristic.getValue()[0] == 112 && characteristic.getValue()[1] == 20) {
                 byte[] bytes = new byte[]{(byte) 11, (byte) 20};
                 writeBytes(gatt, GattUuids.fboServiceFab0, GattUuids.fboCharacteristicFab2, bytes);
            }
            else{
                // Read the pressure chip setting shortly after the command write.
                new Handler(Looper.getMainLooper()).postDelayed(
                        new Runnable() {
                            // Of this class's Fab2 writes, only {10,20} from onAirpairCompleted
                            // reaches this branch. The read runs on the main looper 50 ms later.
                            public void run() {
                                readCharacteristic(gatt, GattUuids.fboServiceFad0, GattUuids.fboCharacteristicFad3);
                            }
                        },
                        50);
            }
        } else {
            // Writes to anything but Fab2 go to the parent handler.
            super.onCharacteristicWrite(gatt, characteristic, status);
        }
    }
}
