/*
 * Handles the connection and data exchange for a Bluetooth Low Energy device. Helper methods look
 * up a service and characteristic by UUID, then start reads, writes and notification changes. The
 * callbacks react to the results. On a successful connect it raises the connection priority and
 * starts service discovery. On failure or disconnect it closes the gatt and broadcasts a numeric
 * "state" extra on one shared intent; status 133 is first retried up to three times.
 */
package com.norrarix.tire.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import com.norrarix.tire.utils.Application;
import com.norrarix.tire.utils.GattUuids;
import com.norrarix.tire.utils.Logger2;

import java.util.UUID;

public class BleGattCallback extends BluetoothGattCallback {
    public static final String TAG = "a";

    /**
     * Incremented on each status-133 event: events 1 to 3 retry, and the fourth and later close
     * the gatt and broadcast state 17.
     */
    private int reconnectAttempts;
    /**
     * One intent is reused for every broadcast, and its "state" extra is overwritten before each
     * send.
     */
    protected Intent stateIntent = new Intent("com.norrarix.tire.scan");
    /**
     * Picks state 11 over 17 when a disconnect or status 19 is reported.
     */
    protected boolean wasConnected = false;

    public BleGattCallback() {
    }

    /**
     * Registers for notifications locally, then writes the enable or disable value to the
     * descriptor so the device side changes too.
     */
    public void setNotification(BluetoothGatt gatt, BluetoothGattDescriptor gattDescriptor, boolean enable) {
        gatt.setCharacteristicNotification(gattDescriptor.getCharacteristic(), enable);
        gattDescriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(gattDescriptor);
    }

    /**
     * Services must already be discovered, because getService and getCharacteristic return null
     * for unknown UUIDs.
     */
    public void readCharacteristic(BluetoothGatt gatt, UUID serviceUuid, UUID charUuid) {
        BluetoothGattService service = gatt.getService(serviceUuid);
        BluetoothGattCharacteristic gattCharacteristic = service.getCharacteristic(charUuid);
        gatt.readCharacteristic(gattCharacteristic);
    }

    public void writeText(BluetoothGatt gatt, UUID serviceUuid, UUID charUuid, String txt) {
        // Uses the platform default charset, which is UTF-8 on Android.
        byte[] bytes = txt.getBytes();
        writeBytes(gatt, serviceUuid, charUuid, bytes);
    }

    public void writeBytes(BluetoothGatt gatt, UUID serviceUuid, UUID charUuid, byte[] bytes) {
        writeBytesWithType(gatt, serviceUuid, charUuid, bytes, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
    }

    public void writeBytesWithType(BluetoothGatt gatt, UUID serviceUuid, UUID charUuid, byte[] bytes, int type) {
        BluetoothGattService service = gatt.getService(serviceUuid);
        BluetoothGattCharacteristic gattCharacteristic = service.getCharacteristic(charUuid);
        // The write type and value must be stored on the characteristic before
        // writeCharacteristic, which sends what is stored.
        gattCharacteristic.setWriteType(type);
        gattCharacteristic.setValue(bytes);
        gatt.writeCharacteristic(gattCharacteristic);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // getStringValue(0) decodes the characteristic's cached value as a string from offset 0.
        Logger2.info(TAG, characteristic.getUuid().toString() + ", status: " + status + ", >> " + characteristic.getStringValue(0));
        // Writes to these two characteristics are not read back
        if (characteristic.getUuid().equals(GattUuids.fboCharacteristicFab2)) {
        } else if (characteristic.getUuid().equals(GattUuids.fboCharacteristicFbe5)) {
        } else {
            // The read result arrives in onCharacteristicRead, which this class does not override.
            gatt.readCharacteristic(characteristic);
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        Logger2.info(TAG, ">>" + newState);
        // Status 8 gives up at once with state 17 and no retry.
        if (status == 8) {
            gatt.close();
            stateIntent.putExtra("state", 17);
            Application.sendBroadcast(stateIntent);
            return;
        } else if (status == 133) {
            // Retry the connection a few times before giving up
            reconnectAttempts++;
            if (reconnectAttempts <= 3) {
                // Blocks the callback thread for 600 ms before reconnecting on the same gatt.
                SystemClock.sleep(600);
                gatt.connect();
            } else {
                gatt.close();
                stateIntent.putExtra("state", 17);
                Application.sendBroadcast(stateIntent);
            }
            return;
        } else if (status == BluetoothGatt.GATT_SUCCESS) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // requestConnectionPriority exists only from API 21, hence the version check.
                    gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                }
                gatt.discoverServices();
                return;
            } else if (newState != BluetoothProfile.STATE_DISCONNECTED) {
                // Intermediate states go to the base class with no broadcast.
                super.onConnectionStateChange(gatt, status, newState);
                return;
            }
            if (wasConnected) {
                stateIntent.putExtra("state", 11);
            } else {
                stateIntent.putExtra("state", 17);
            }
        } else if (status == 19) {
            if (wasConnected) {
                stateIntent.putExtra("state", 11);
            } else {
                stateIntent.putExtra("state", 17);
            }
        } else {
            stateIntent.putExtra("state", 17);
        }
        // The shared tail for a clean disconnect, status 19 and any other status: broadcast first,
        // then release the gatt.
        Application.sendBroadcast(stateIntent);
        gatt.close();
    }
}
