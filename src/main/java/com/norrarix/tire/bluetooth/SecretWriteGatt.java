/*
 * Runs an airpair session, then writes a secret payload and a fixed series of follow-up values to
 * the Eefe service. After airpair completes, an empty no-response write to Fab2 starts the chain,
 * and its write callback sends secretPayload to Ee05. From then on, each completed read chooses
 * the next write: Ee05 leads to Ee07Alt, Ee07Alt to Ee0b, Ee0b to Ee0f, Ee0f to Ee0d, and Ee0d
 * ends the session with a disconnect. Success is broadcast on the shared stateIntent with state 10
 * and action 8. This happens after Ee07Alt when the device has no Ee0f, or after Ee0f otherwise.
 */
package com.norrarix.tire.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.norrarix.tire.utils.Application;
import com.norrarix.tire.utils.Logger2;

import java.util.UUID;

import static com.norrarix.tire.utils.GattUuids.fboCharacteristicEe05;
import static com.norrarix.tire.utils.GattUuids.fboCharacteristicEe07Alt;
import static com.norrarix.tire.utils.GattUuids.fboCharacteristicEe0b;
import static com.norrarix.tire.utils.GattUuids.fboCharacteristicEe0d;
import static com.norrarix.tire.utils.GattUuids.fboCharacteristicEe0f;
import static com.norrarix.tire.utils.GattUuids.fboCharacteristicFab2;
import static com.norrarix.tire.utils.GattUuids.fboServiceEefe;
import static com.norrarix.tire.utils.GattUuids.fboServiceFab0;

public class SecretWriteGatt extends AirpairGattCallback
{
    /*
     * Fields
     */
    private boolean sentAlternate = false;
    /**
     * Bytes passed to the constructor and written to Ee05 once the Fab2 write is acknowledged; the
     * array is kept by reference, not copied.
     */
    private byte[] secretPayload;
    /**
     * Zero-length value written to Ee07Alt when the Ee05 read completes.
     */
    private byte[] emptyPayload = new byte[]{};
    /*
     * Constructors
     */
    public SecretWriteGatt(String aes, String id, byte[] payload)
    {
        super();

        aesKey = aes;
        airpairId = id;
        secretPayload = payload;
    }

    /*
     * Super class overrides
     */
    @Override
    protected void onAirpairSucceeded(BluetoothGatt gatt)
    {
        // Only finishAirpairStep runs here; unlike PairingGatt, the superclass success handler is
        // not called.
        finishAirpairStep(gatt);
    }

    @Override
    protected void onAirpairCompleted(BluetoothGatt gatt)
    {
        super.onAirpairCompleted(gatt);

        try
        {
            byte[] data = new byte[] {};

             // This empty write starts the payload chain, because its write callback in
             // onCharacteristicWrite is what sends secretPayload to Ee05.
             writeBytesWithType(gatt, fboServiceFab0, fboCharacteristicFab2, data, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        }
        catch (Exception e)
        {
            Logger2.logException(e);
            e.printStackTrace();
            gatt.disconnect();
        }
    }

    @Override
    protected void onAirpairFailed(BluetoothGatt gatt)
    {
        stateIntent.putExtra("airpair", airpairId);

        super.onAirpairFailed(gatt);
    }

    /*
     * BluetoothGattCallback methods
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
    {
        // The superclass handler runs first for every read, before this class picks the next
        // write.
        super.onCharacteristicRead(gatt, characteristic, status);

        try
        {
            UUID nextService = null;
            UUID nextCharacteristic = null;
            // Branches that only set these three values fall through to the single write at the
            // end; branches that write or disconnect on their own return early.
            byte[] nextValue = {};

            if (characteristic.getUuid().equals(fboCharacteristicEe05))
            {
                nextService = fboServiceEefe;
                nextCharacteristic = fboCharacteristicEe07Alt;
                nextValue = emptyPayload;
            }
            else if (characteristic.getUuid().equals(fboCharacteristicEe07Alt))
            {
                byte[] enableAlt = new byte[]{1};
                byte[] disableAlt = new byte[]{0};

                nextService = fboServiceEefe;
                nextCharacteristic = fboCharacteristicEe0b;
                // sentAlternate is false from construction and nothing in this class sets it, so
                // this selects the one-byte value 0.
                nextValue = (sentAlternate) ? enableAlt : disableAlt;

                writeBytes(gatt, nextService, nextCharacteristic, nextValue);

                // gatt.getService returns null when the device lacks Eefe; the
                // NullPointerException that follows is caught below, logged, and the connection is
                // dropped.
                BluetoothGattService service = gatt.getService(fboServiceEefe);
                BluetoothGattCharacteristic characteristic_EE0f = service.getCharacteristic(fboCharacteristicEe0f);

                if (characteristic_EE0f != null)
                    // wait for the ee0b write to finish and then move to EE0f
                    return;

                // send sensor data broadcast to indicate success!
                stateIntent.putExtra("state", 10);
                stateIntent.putExtra("action", 8);
                stateIntent.putExtra("macAddr", gatt.getDevice().getAddress());
                stateIntent.putExtra("airpair", airpairId);

                // This success broadcast is for devices without Ee0f; the connection is left open
                // here, and the Ee0b branch is what disconnects when Ee0f is absent.
                Application.sendBroadcast(stateIntent);

                return;
            }
            else if (characteristic.getUuid().equals(fboCharacteristicEe0b))
            {
                BluetoothGattService service = gatt.getService(fboServiceEefe);
                BluetoothGattCharacteristic characteristic_EE0f = service.getCharacteristic(fboCharacteristicEe0f);

                // With no Ee0f there is no further step, so the session ends: wasConnected is set,
                // then the connection is closed.
                if (characteristic_EE0f == null)
                {
                    wasConnected = true;
                    gatt.disconnect();
                    return;
                }

                nextService = fboServiceEefe;
                nextCharacteristic = fboCharacteristicEe0f;
                nextValue = new byte[]{};
            }
            else if (characteristic.getUuid().equals(fboCharacteristicEe0f))
            {
                // Ee0d is written before the success broadcast; the disconnect only happens later,
                // in the Ee0d branch, when that characteristic's read completes.
                writeBytes(gatt, fboServiceEefe, fboCharacteristicEe0d, new byte[]{});

                // send sensor data broadcast to indicate success!
                stateIntent.putExtra("state", 10);
                stateIntent.putExtra("action", 8);
                stateIntent.putExtra("macAddr", gatt.getDevice().getAddress());
                stateIntent.putExtra("airpair", airpairId);

                Application.sendBroadcast(stateIntent);

                return;
            }
            else if (characteristic.getUuid().equals(fboCharacteristicEe0d))
            {
                wasConnected = true;
                gatt.disconnect();
                return;
            }
            else
                return;

            // Reached only from the Ee05 and Ee0b branches, which leave the next service,
            // characteristic and value set.
            writeBytes(gatt, nextService, nextCharacteristic, nextValue);
        }
        catch (Exception e)
        {
            Logger2.logException(e);
            gatt.disconnect();
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
    {
        // A Fab2 write means the empty write from onAirpairCompleted has finished, so the secret
        // payload goes to Ee05 next; any exception is logged and ends the connection.
        if (characteristic.getUuid().equals(fboCharacteristicFab2))
        {
            try
            {
                writeBytes(gatt, fboServiceEefe, fboCharacteristicEe05, secretPayload);
            }
            catch (Exception e)
            {
                Logger2.logException(e);
                e.printStackTrace();
                gatt.disconnect();
            }
        }

        // Unlike the other write handlers, the superclass handler runs for every write here,
        // including the Fab2 write handled above.
        super.onCharacteristicWrite(gatt, characteristic, status);
    }
}
