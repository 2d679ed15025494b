/*
 * Extends the shared handshake for units with older firmware or a non-P2 model. After a success
 * code it writes ZERO_BYTE through finishAirpairStep. On an ownership update, a non-P2 unit gets
 * the encrypted confirmation; a P2 unit instead gets an encrypted fixed string written to Fad3,
 * then a two-byte write to Fab2, and the ownership change is reported once that value matches. The
 * model number is read only when the firmware string sorts at or after the threshold.
 */
package com.norrarix.tire.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.norrarix.tire.crypto.SecureCipher;
import com.norrarix.tire.utils.Logger2;
import com.norrarix.tire.utils.GattUuids;

import java.util.Arrays;

public class LegacyAirpairCallback extends AirpairGattCallback {

    public static final String LEGACY_TAG = "f";

    public LegacyAirpairCallback(String aesKey, String airpairId) {
        this.airpairId = airpairId;
        this.aesKey = aesKey;
    }

    @Override
    protected void onAirpairSucceeded(BluetoothGatt gatt) {
        // Broadcasts code 4, then sets step 10 so ZERO_BYTE is written to Fbe7.
        super.onAirpairSucceeded(gatt);

        finishAirpairStep(gatt);
    }

    @Override
    protected void onAirpairCompleted(final BluetoothGatt gatt) {
        // The P2 path writes Fad3 after 30 ms. The other path goes to step 6, whose confirmation
        // write ends in step 7 and a disconnect in the base write callback.
        if (isP2) {
            Logger2.info("P2", "Writing P2 ID.");

            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    writeText(gatt, GattUuids.fboServiceFad0, GattUuids.fboCharacteristicFad3,
                            new SecureCipher.Builder(sessionKey).setTransformation("AES/ECB/NoPadding").setAlgorithm("sha256")
                                    .setIv(null).encryptString("ZjkwYjczNDMyZDBi"));
                }
            }, 30);
        } else {
            wasConnected = true;
            setState(6);
            advanceState(gatt);
        }
    }

    @Override
    protected void requestDisconnect(BluetoothGatt gatt) {
        super.requestDisconnect(gatt);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (characteristic.getUuid().equals(GattUuids.hardwareRevisionCharacteristic)) {
            hardwareVersion = characteristic.getStringValue(0);

            Logger2.info("P2", hardwareVersion);

            // This is a string comparison, not a numeric one: "FTR_ICU_R03.00.09" sorts before the
            // threshold and goes straight to notifications, while "FTR_ICU_R03.02.00" reads the
            // model number first. firmwareVersion was set by the earlier firmware read.
            if (firmwareVersion.compareTo("FTR_ICU_R03.01.00") >= 0)
                readProductCode(gatt);
            else
                startNotifications(gatt);
        } else if (characteristic.getUuid().equals(GattUuids.modelNumberCharacteristic)) {
            productCode = characteristic.getStringValue(0);

            Logger2.info("P2", productCode);

            // A model number starting with "P2" sends the later ownership step down the Fad3 path.
            if (productCode.startsWith("P2"))
                isP2 = true;

            startNotifications(gatt);
        } else
            super.onCharacteristicRead(gatt, characteristic, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // The Fad3 and Fab2 branches act whatever the status is and never call the base handler,
        // so its Fab2 check does not run for them.
        if (characteristic.getUuid().equals(GattUuids.fboCharacteristicFad3)) {
            Logger2.info("P2", "P2 ID wrote.");

            try {
                SystemClock.sleep(100);

                Logger2.info("P2", "Saving P2 ID.");

                // Waits 100 ms after the Fad3 write, then writes the two-byte value to Fab2; any
                // exception reports failure and disconnects.
                writeBytes(gatt, GattUuids.fboServiceFab0, GattUuids.fboCharacteristicFab2, new byte[]{-119, 20});
            } catch (Exception ex) {
                super.onAirpairFailed(gatt);

                gatt.disconnect();

                ex.printStackTrace();
            }
        } else if (characteristic.getUuid().equals(GattUuids.fboCharacteristicFab2)) {
            Logger2.info("P2", "P2 ID saved.");

            SystemClock.sleep(100);

            // Only when the characteristic's value equals the two bytes written is the ownership
            // change broadcast and the connection closed; otherwise nothing further happens.
            if (Arrays.equals(characteristic.getValue(), new byte[]{-119, 20})) {
                wasConnected = true;

                onOwnershipChanged(gatt);

                gatt.disconnect();
            }
        } else
            super.onCharacteristicWrite(gatt, characteristic, status);
    }
}
