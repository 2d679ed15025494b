/*
 * Runs the pairing version of the airpair exchange on top of AirpairGattCallback. When the
 * superclass reports success, it finishes the airpair step. On completion it writes a two-byte
 * command to Fab2 without waiting for a response. The Fab2 write callback then sets state 6 and
 * advances the superclass state machine. The failure and ownership-change hooks put the sensor id
 * or device address on the shared stateIntent before passing control to the superclass.
 */
package com.norrarix.tire.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import static com.norrarix.tire.utils.GattUuids.fboCharacteristicFab2;
import static com.norrarix.tire.utils.GattUuids.fboServiceFab0;

public class PairingGatt extends AirpairGattCallback
{
    /*
     * Constants
     */
    public static final String EMPTY = "";

    /*
     * Constructors
     */
    public PairingGatt(String secretKey, String sensorId)
    {
        airpairId = sensorId;
        aesKey = secretKey;
    }

    /*
     * Super class overrides
     */
    @Override
    protected void onAirpairSucceeded(BluetoothGatt gatt)
    {
        super.onAirpairSucceeded(gatt);

        finishAirpairStep(gatt);
    }

    @Override
    protected void onAirpairCompleted(BluetoothGatt gatt)
    {
        super.onAirpairCompleted(gatt);

        byte[] data = new byte[]{11, 19};

        writeBytesWithType(gatt, fboServiceFab0, fboCharacteristicFab2, data, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
    }

    @Override
    protected void onAirpairFailed(BluetoothGatt gatt)
    {
        stateIntent.putExtra("airpair", airpairId);

        super.onAirpairFailed(gatt);
    }

    @Override
    protected void onOwnershipChanged(BluetoothGatt gatt)
    {
        stateIntent.putExtra("macAddr", gatt.getDevice().getAddress());

        super.onOwnershipChanged(gatt);

        // wasConnected is set to true before disconnect() is called, so the flag is already set by
        // the time the disconnect is reported.
        wasConnected = true;
        gatt.disconnect();
    }

    /*
     * BluetoothGattCallback methods
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
    {
        // Only a Fab2 write is handled here; writes to any other characteristic go to the
        // superclass handler.
        if (characteristic.getUuid().equals(fboCharacteristicFab2))
        {
            setState(6);

            advanceState(gatt);
        }
        else
            super.onCharacteristicWrite(gatt, characteristic, status);
    }
}
