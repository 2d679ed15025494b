/*
 * Runs the shared pairing handshake with a device over GATT: after service discovery it reads the
 * firmware and hardware revisions, enables notifications on Fbe2, reads Fbe4 to derive a session
 * key and writes the AES key encrypted under that key to Fbe3. handleStateCode maps each status
 * code the device notifies on Fbe2 to an internal step number held in state. advanceState then
 * runs the write, read or broadcast for that step. Each outcome is reported by putting a "state"
 * extra on the inherited stateIntent and broadcasting it. Subclasses override the outcome hooks
 * and the read and write callbacks to add product-specific steps.
 */
package com.norrarix.tire.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.norrarix.tire.crypto.SecureCipher;
import com.norrarix.tire.utils.Logger2;
import com.norrarix.tire.utils.Application;
import com.norrarix.tire.utils.GattUuids;

import java.util.Arrays;

public abstract class AirpairGattCallback extends BleGattCallback {

    public static final String AIRPAIR_TAG = "d";

    /**
     * Compared with the value last written to Fab2; only an exact two-byte match triggers the
     * delayed Fad3 read in onCharacteristicWrite.
     */
    private static final byte[] CONFIRM_BYTES = {(byte) 140, 20};
    // 16-byte pairing secret; set to the value expected by the device
    private static final byte[] SEED_BYTES = {0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Single-byte payloads for Fbe7: ONE_BYTE is written at step 8 when pairing starts, and
     * ZERO_BYTE at step 10 when a step finishes.
     */
    private static final byte[] ZERO_BYTE = {0};
    private static final byte[] ONE_BYTE = {1};
    /**
     * Only hardwareVersion has an explicit initializer, but all of these start as null; subclass
     * constructors set airpairId and aesKey, and the Device Information reads fill the version and
     * product fields.
     */
    protected String airpairId, aesKey, productCode, firmwareVersion, carAirpair, hardwareVersion = null;
    /**
     * Set by deriveSessionKey from the Fbe4 read; the AES key, airpair id and confirmation writes
     * all encrypt with it, so it must exist before those steps run.
     */
    protected byte[] sessionKey;
    /**
     * Step number read by advanceState, numbered apart from the broadcast codes except where a
     * code is reused: startNotifications stores ANGEL_SECCESSFUL's 4, which advanceState treats as
     * "read Fbe4".
     */
    protected int state = 0;
    /**
     * Set by subclasses when the model number starts with "P2"; it switches them to the extra Fad3
     * and Fab2 steps.
     */
    protected boolean isP2 = false;

    /**
     * handleStateCode indexes values() with the raw notified byte, so declaration order must match
     * each code; for example, values()[10] is USER_ID_INVALID with code 10.
     */
    protected enum AirpairState {
        SUCCESSFUL(0), FAIL(1), NODE_ID_NOTFOUND(2), ANGEL_ID_NOTFOUND(3), ANGEL_SECCESSFUL(4), ANGEL_FAIL(5), ID_NOTMATCH(6),
        PENDING_ID(7), USER_ID_MATCH(8), USER_ID_NOTMATCH(9), USER_ID_INVALID(10), RELEASE_SUCCESSFUL(11), RELEASE_FAIL(12),
        RELEASE_KEY_NOTFOUND(13), UPDATE_AES_KEY_SECCESSFUL(14), UPDATE_AES_KEY_FAIL(15), UPDATE_OWNED_BY_USER(16);

        final int code;

        AirpairState(int code) {
            this.code = code;
        }
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Hook for internal step 5; it broadcasts ANGEL_SECCESSFUL's code 4, not 5.
     */
    protected void onAirpairSucceeded(BluetoothGatt gatt) {
        stateIntent.putExtra("state", AirpairState.ANGEL_SECCESSFUL.code);
        Application.sendBroadcast(stateIntent);
    }

    // Maps a status code notified by the device to the next airpair step
    public void handleStateCode(final BluetoothGatt gatt, final int code) {
        // There are 17 constants, so codes 17 and above are ignored; the value comes from a UINT8
        // read and so is never negative.
        if (code >= AirpairState.values().length)
            return;
        AirpairState whichState = AirpairState.values()[code];
        Logger2.debug(AIRPAIR_TAG, "characteristicChanged() - whichState = " + whichState);

        int newState;

        // Example mappings: code 16 gives step 11, codes 6 and 9 give step 13, and code 1 gives
        // step 9; unlisted codes such as 2 or 14 leave state unchanged.
        switch (whichState) {
            case SUCCESSFUL:
                newState = 5;
                break;
            // An id request is answered by writing the encrypted airpair id, without changing
            // state.
            case PENDING_ID:
            case USER_ID_MATCH:
                writeAirpairId(gatt);
                return;
            case RELEASE_SUCCESSFUL:
                newState = 7;
                break;
            case UPDATE_OWNED_BY_USER:
                newState = 11;
                break;
            case FAIL:
                newState = 9;
                break;
            case ID_NOTMATCH:
            case USER_ID_NOTMATCH:
                newState = 13;
                break;
            default:
                return;
        }

        setState(newState);
        advanceState(gatt);
    }

    /**
     * Notifications are switched through the client configuration descriptor; the completion of
     * that descriptor write comes back in onDescriptorWrite.
     */
    protected void enableNotify(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enable) {
        super.setNotification(gatt, characteristic.getDescriptor(GattUuids.clientCharacteristicConfigDescriptor), enable);
    }

    protected void enableServiceNotify(BluetoothGatt gatt, boolean enable) {
        // Without the Fbe0 service the handshake cannot go on, so the connection is dropped
        // instead.
        if (gatt.getService(GattUuids.fboServiceFbe0) != null)
            enableNotify(gatt, gatt.getService(GattUuids.fboServiceFbe0).getCharacteristic(GattUuids.fboCharacteristicFbe2), enable);
        else {
            Logger2.info(AIRPAIR_TAG, "Airpair service is null!");

            gatt.disconnect();
        }
    }

    protected void deriveSessionKey(BluetoothGattCharacteristic characteristic) {
        // The Fbe4 value is decrypted with SecureCipher.DEFAULT_KEY using AES/ECB without padding,
        // and the plaintext becomes the session key for this connection.
        sessionKey = new SecureCipher.Builder(SecureCipher.DEFAULT_KEY).setTransformation("AES/ECB/NoPadding").setAlgorithm("sha256")
                .setIv(null).decryptBytes(characteristic.getValue());
    }

    /**
     * The broadcast codes here differ from the steps that call them: step 11 sends 5, step 13
     * sends 7, step 9 sends 6 and step 7 sends 16.
     */
    protected void onAirpairCompleted(BluetoothGatt gatt) {
        stateIntent.putExtra("state", 5);
        Application.sendBroadcast(stateIntent);
    }

    protected void onAirpairFailed(BluetoothGatt gatt) {
        stateIntent.putExtra("state", 7);
        Application.sendBroadcast(stateIntent);
    }

    protected void onOwnershipChanged(BluetoothGatt gatt) {
        stateIntent.putExtra("state", 16);
        Application.sendBroadcast(stateIntent);
    }

    protected void onAirpairCanceled(BluetoothGatt gatt) {
        stateIntent.putExtra("state", 6);
        Application.sendBroadcast(stateIntent);
    }

    protected void finishAirpairStep(BluetoothGatt gatt) {
        // Sets step 10, which reuses USER_ID_INVALID's code, so advanceState writes ZERO_BYTE to
        // Fbe7.
        setState(AirpairState.USER_ID_INVALID.code);
        advanceState(gatt);
    }

    protected void requestDisconnect(BluetoothGatt gatt) {
        // Sets the inherited wasConnected flag before disconnecting.
        wasConnected = true;
        gatt.disconnect();
    }

    public void startAirpair(BluetoothGatt gatt) {
        // Starts an explicit pairing request: step 8 writes ONE_BYTE to Fbe7.
        setState(8);
        advanceState(gatt);
    }

    public void onAesKeyReceived(BluetoothGatt gatt) {
        // Assumes the Fbe0 service exists. The session key is derived before writeAesKey because
        // that write encrypts with sessionKey; a null Fbe4 value disconnects instead.
        BluetoothGattService service = gatt.getService(GattUuids.fboServiceFbe0);
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(GattUuids.fboCharacteristicFbe4);

        if (characteristic.getValue() != null) {
            deriveSessionKey(gatt.getService(GattUuids.fboServiceFbe0).getCharacteristic(GattUuids.fboCharacteristicFbe4));

            writeAesKey(gatt);
        } else {
            Logger2.info(AIRPAIR_TAG, "AES Key is null!");

            gatt.disconnect();
        }
    }

    // Runs the airpair step selected by the current state
    public void advanceState(BluetoothGatt gatt) {
        // Steps 11 and 9 first move state to 12 and 14, which have no case, so another
        // advanceState call after them does nothing; other unlisted values are no-ops as well.
        switch (state) {
            case 8:
                writeBytes(gatt, GattUuids.fboServiceFbe0, GattUuids.fboCharacteristicFbe7, ONE_BYTE);
                return;
            case 4:
                readCharacteristic(gatt, GattUuids.fboServiceFbe0, GattUuids.fboCharacteristicFbe4);
                return;
            case 10:
                writeBytes(gatt, GattUuids.fboServiceFbe0, GattUuids.fboCharacteristicFbe7, ZERO_BYTE);
                return;
            case 5:
                onAirpairSucceeded(gatt);
                return;
            case 11:
                setState(12);
                onAirpairCompleted(gatt);
                return;
            case 13:
                onAirpairFailed(gatt);
                return;
            case 9:
                setState(14);
                onAirpairCanceled(gatt);
                return;
            case 7:
                onOwnershipChanged(gatt);
                return;
            case 6:
                // Step 6 sends the encrypted confirmation; when that Fbe5 write completes,
                // onCharacteristicWrite moves on to step 7.
                sendConfirmation(gatt);
        }
    }

    protected void readFirmwareVersion(BluetoothGatt gatt) {
        readCharacteristic(gatt, GattUuids.deviceInfoService, GattUuids.firmwareRevisionCharacteristic);
    }

    protected void readHardwareVersion(BluetoothGatt gatt) {
        readCharacteristic(gatt, GattUuids.deviceInfoService, GattUuids.hardwareRevisionCharacteristic);
    }

    protected void readProductCode(BluetoothGatt gatt) {
        readCharacteristic(gatt, GattUuids.deviceInfoService, GattUuids.modelNumberCharacteristic);
    }

    protected void writeAesKey(BluetoothGatt gatt) {
        // The key string is encrypted under sessionKey with AES/ECB/NoPadding and written as text
        // to Fbe3.
        writeText(gatt, GattUuids.fboServiceFbe0, GattUuids.fboCharacteristicFbe3, new SecureCipher.Builder(sessionKey)
                .setTransformation("AES/ECB/NoPadding").setAlgorithm("sha256").setIv(null).encryptString(aesKey));
    }

    protected void writeAirpairId(BluetoothGatt gatt) {
        // Any exception while encrypting or writing the id is caught here: it is reported as a
        // failure and the connection is closed.
        try {
            Log.e("P2 WriteAirpairId ? ", airpairId);

            writeText(gatt, GattUuids.fboServiceFbe0, GattUuids.fboCharacteristicFbe1, new SecureCipher.Builder(sessionKey)
                    .setTransformation("AES/ECB/NoPadding").setAlgorithm("sha256").setIv(null).encryptString(airpairId));
        } catch (Exception ex) {
            onAirpairFailed(gatt);

            gatt.disconnect();

            ex.printStackTrace();
        }
    }

    protected void sendConfirmation(final BluetoothGatt gatt) {
        // The Fbe5 write is posted on the main thread 50 ms later, so this method returns before
        // the write is issued.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                writeBytes(gatt, GattUuids.fboServiceFbe0, GattUuids.fboCharacteristicFbe5, new SecureCipher.Builder(sessionKey)
                        .setTransformation("AES/ECB/NoPadding").setAlgorithm("sha256").setIv(null).encryptBytes(SEED_BYTES));
            }
        }, 50);
    }

    protected void startNotifications(BluetoothGatt gatt) {
        // State 4 is stored before notifications are enabled, so the advanceState call in
        // onDescriptorWrite reads Fbe4.
        setState(AirpairState.ANGEL_SECCESSFUL.code);
        enableServiceNotify(gatt, true);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Fbe2 carries the one-byte status code at offset 0; other characteristics go to the base
        // handler.
        if (characteristic.getUuid().equals(GattUuids.fboCharacteristicFbe2))
            handleStateCode(gatt, characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
        else
            super.onCharacteristicChanged(gatt, characteristic);
    }

    @Override
    public void onCharacteristicRead(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // A read that returned no value is issued again.
        if (characteristic.getValue() == null)
            gatt.readCharacteristic(characteristic);
        else if (characteristic.getUuid().equals(GattUuids.fboCharacteristicFbe4)) {
            onAesKeyReceived(gatt);
        } else if (characteristic.getUuid().equals(GattUuids.firmwareRevisionCharacteristic)) {
            // The reads are chained (firmware, then hardware, then startNotifications), so only
            // one read is outstanding at a time.
            firmwareVersion = characteristic.getStringValue(0);

            Logger2.info("P2", firmwareVersion);

            readHardwareVersion(gatt);
        } else if (characteristic.getUuid().equals(GattUuids.hardwareRevisionCharacteristic)) {
            hardwareVersion = characteristic.getStringValue(0);

            Logger2.info("P2", hardwareVersion);

            startNotifications(gatt);
        } else
            super.onCharacteristicRead(gatt, characteristic, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Failed writes skip the special cases and go straight to the base handler.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (characteristic.getUuid().equals(GattUuids.fboCharacteristicFab2)) {
                if (Arrays.equals(characteristic.getValue(), CONFIRM_BYTES)) {
                    // After a matching Fab2 write it waits 100 ms and reads Fad3; the return keeps
                    // this write from reaching the base handler.
                    SystemClock.sleep(100);
                    readCharacteristic(gatt, GattUuids.fboServiceFad0, GattUuids.fboCharacteristicFad3);
                    return;
                }
            } else if (characteristic.getUuid().equals(GattUuids.fboCharacteristicFbe5)) {
                // Once the confirmation is written, step 7 broadcasts the ownership change and
                // then the connection is closed.
                setState(7);
                advanceState(gatt);

                gatt.disconnect();
            }
        }

        super.onCharacteristicWrite(gatt, characteristic, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // Only the Fbe2 descriptor drives the handshake; the step stored by startNotifications
        // decides what happens next.
        if (descriptor.getCharacteristic().getUuid().equals(GattUuids.fboCharacteristicFbe2))
            advanceState(gatt);
        else
            super.onDescriptorWrite(gatt, descriptor, status);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // Broadcasts NODE_ID_NOTFOUND's code 2 whatever the status is, then starts the
        // version-read chain.
        stateIntent.putExtra("state", AirpairState.NODE_ID_NOTFOUND.code);
        Application.sendBroadcast(stateIntent);

        readFirmwareVersion(gatt);
    }
}
