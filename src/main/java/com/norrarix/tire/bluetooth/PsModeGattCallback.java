/*
 * Switches a sensor's power-save mode on or off. After the airpair handshake it goes straight to
 * completion, broadcasts state 9, and writes 1 or 0 to Ee0b. When Ee0b is read back, it broadcasts
 * state 10 with the address and psmode flag, sets wasConnected and disconnects. An airpair failure
 * disconnects, and a cancellation does nothing.
 */
package com.norrarix.tire.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.norrarix.tire.utils.Application;
import com.norrarix.tire.utils.GattUuids;
import com.norrarix.tire.utils.Logger2;

public class PsModeGattCallback extends AirpairGattCallback {

	public final static String logTag = "";
	private boolean psMode = false;

	public PsModeGattCallback(String airpairId, String carAirpair, boolean psMode) {
		this.aesKey = "0000000000000000";
		this.airpairId = airpairId;
		this.carAirpair = carAirpair;
		this.psMode = psMode;
	}

	@Override
	protected void onAirpairSucceeded(BluetoothGatt gatt) {
		// No second airpair round is attempted for this mode.
		finishAirpairStep(gatt);
	}

	@Override
	protected void onAirpairCompleted(BluetoothGatt gatt) {

		try {
			stateIntent.putExtra("state", 9);
			Application.sendBroadcast(stateIntent);

			final byte[] yesBytes = new byte[]{(byte) 1};
			final byte[] noBytes = new byte[]{(byte) 0};
			writeBytes(gatt, GattUuids.fboServiceEefe, GattUuids.fboCharacteristicEe0b, (this.psMode) ? yesBytes : noBytes);

		} catch (Exception e) {
			Logger2.logException(e);
			gatt.disconnect();
		}

	}

	@Override
	protected void onAirpairFailed(BluetoothGatt gatt) {
		gatt.disconnect();
	}

	@Override
	protected void onAirpairCanceled(BluetoothGatt gatt) {
	}

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		super.onCharacteristicRead(gatt, characteristic, status);
		try {
			// Reads of any other characteristic go only to the parent. An Ee0b read means the flag
			// write has round-tripped and the session can end.
			if (characteristic.getUuid().equals(GattUuids.fboCharacteristicEe0b)) {
				stateIntent.putExtra("state", 10);
				stateIntent.putExtra("macAddr", gatt.getDevice().getAddress());
				stateIntent.putExtra("psmode", this.psMode);
				Application.sendBroadcast(stateIntent);
				wasConnected = true;
				gatt.disconnect();
			}
		} catch (Exception e) {
			Logger2.logException(e);
			gatt.disconnect();
		}
	}
}
