/*
 * Runs the pairing dialogue with a sensor once the airpair handshake inherited from
 * AirpairGattCallback completes. onAirpairCompleted writes to Fab2, and that write's confirmation
 * starts reading Ee03. From then on, each read handler issues the next write: the car id to Ee03,
 * the sensor byte to Ee04, the power-save flag to Ee0b, and then Ee0f and Ee0d when the device has
 * Ee0f. The chain therefore expects each write to be followed by a read of the same
 * characteristic. State 9 is broadcast on an id match, state 10 with version and slot details near
 * the end, and wasConnected is set before the final disconnect.
 */
package com.norrarix.tire.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.norrarix.tire.activities.BaseActivity;
import com.norrarix.tire.utils.Application;
import com.norrarix.tire.utils.GattUuids;
import com.norrarix.tire.utils.Logger2;

public class NonPlusGattCallback extends AirpairGattCallback  {

	public final static String logTag = "";
	private boolean powerSave = false;
	/**
	 * Static, so once any instance sets it, later instances skip the extra airpair round unless
	 * something clears it.
	 */
	public static boolean plusHandled = false;
	private boolean matched = false;
	private Integer sensor;
	private Integer position;
	private boolean signalPlus;

	public NonPlusGattCallback(String airpairId, String carAirpair, int sensor, int position, boolean powerSave, boolean signalPlus) {
		this.aesKey = "0000000000000000";
		this.airpairId = airpairId;
		this.carAirpair = carAirpair;
		this.sensor = sensor;
		this.position = position;
		this.powerSave = powerSave;
		this.signalPlus = signalPlus;
	}

	@Override
	protected void onAirpairSucceeded(BluetoothGatt gatt) {
		boolean isPlus = Application.getPreferences().getBoolean(carAirpair + "ISPLUS", false);
		// The extra round runs only when the car's ISPLUS preference is true and the two
		// characters at index 9–10 of firmwareVersion parse to something other than 2. A shorter
		// or non-numeric version string throws here.
		if (isPlus && Integer.valueOf(this.firmwareVersion.substring(9,11)) != 2 && !plusHandled) {
			plusHandled = true;
			startAirpair(gatt);
		} else {
			finishAirpairStep(gatt);
		}
	}

	@Override
	protected void onAirpairCompleted(BluetoothGatt gatt) {
		try {
			byte[] bytes = new byte[]{};
			// This write is what starts the dialogue, because onCharacteristicWrite answers a
			// confirmed Fab2 write by reading Ee03. A failure disconnects.
			writeBytes(gatt, GattUuids.fboServiceFab0, GattUuids.fboCharacteristicFab2, bytes);
		} catch (Exception e) {
			Logger2.logException(e);
			gatt.disconnect();
		}
	}

	@Override
	public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic
			characteristic,  int status) {
		super.onCharacteristicRead(gatt, characteristic, status);

		try {
			if (characteristic.getUuid().equals(GattUuids.fboCharacteristicEe03)) {
				String text = BaseActivity.bytesToPrintableString(characteristic.getValue());
				Logger2.info(logTag, text + "->" + carAirpair + "->" + sensor);
				// The first Ee03 read must equal carAirpair or the fixed default string. On a
				// match, state 9 is broadcast and the car id is written to Ee03.
				if (!matched && (text.equals(carAirpair) || text.equals("0000000000000000"))) {
					matched = true;
					stateIntent.putExtra("state", 9);
					Application.sendBroadcast(stateIntent);
					writeText(gatt, GattUuids.fboServiceEefe, GattUuids.fboCharacteristicEe03, carAirpair);
					return;
				} else if (matched) {
					byte[] bytes = new byte[]{sensor.byteValue()};
					writeBytes(gatt, GattUuids.fboServiceEefe, GattUuids.fboCharacteristicEe04, bytes);
					return;
				} else {
					// Only this unmatched branch reaches the disconnect below, because both
					// matched branches return first.
					onAirpairFailed(gatt);
				}
				gatt.disconnect();
			} else if (characteristic.getUuid().equals(GattUuids.fboCharacteristicEe04)) {
				final byte[] yesBytes = new byte[]{(byte) 1};
				final byte[] noBytes = new byte[]{(byte) 0};
				// The power-save preference becomes 1 when on and 0 when off.
				writeBytes(gatt, GattUuids.fboServiceEefe, GattUuids.fboCharacteristicEe0b, (!this.powerSave) ? noBytes : yesBytes);

				// Without Ee0f the flow ends after the Ee0b step, so state 10 is broadcast now.
				// With Ee0f, it is deferred to the Ee0f handler.
				if (gatt.getService(GattUuids.fboServiceEefe).getCharacteristic(GattUuids.fboCharacteristicEe0f) != null) {
				} else {
					stateIntent.putExtra("state", 10);
					stateIntent.putExtra("fwVersion", this.firmwareVersion);
					stateIntent.putExtra("hwVersion", this.hardwareVersion);
					stateIntent.putExtra("macAddr", gatt.getDevice().getAddress());
					stateIntent.putExtra("position", this.position);
					stateIntent.putExtra("sensor", this.sensor);
					Application.sendBroadcast(stateIntent);
				}
			} else if (characteristic.getUuid().equals(GattUuids.fboCharacteristicEe0b)) {
				if (gatt.getService(GattUuids.fboServiceEefe).getCharacteristic(GattUuids.fboCharacteristicEe0f) != null) {
					byte[] bytes = new byte[]{};
					// With Ee0f present the chain goes on to Ee0f; otherwise pairing is done and
					// the device is disconnected.
					writeBytes(gatt, GattUuids.fboServiceEefe, GattUuids.fboCharacteristicEe0f, this.signalPlus  ? bytes : bytes);
					return;
				} else {
					wasConnected = true;
					gatt.disconnect();
				}

			} else if (characteristic.getUuid().equals(GattUuids.fboCharacteristicEe0f)) {
				byte[] bytes = new byte[]{};
				// Writing Ee0d leads to the Ee0d read below, which ends the session.
				writeBytes(gatt, GattUuids.fboServiceEefe, GattUuids.fboCharacteristicEe0d, bytes);
				stateIntent.putExtra("state", 10);
				stateIntent.putExtra("fwVersion", this.firmwareVersion);
				stateIntent.putExtra("hwVersion", this.hardwareVersion);
				stateIntent.putExtra("macAddr", gatt.getDevice().getAddress());
				stateIntent.putExtra("position", this.position);
				stateIntent.putExtra("sensor", this.sensor);
				Application.sendBroadcast(stateIntent);
			}
			else if(characteristic.getUuid().equals(GattUuids.fboCharacteristicEe0d)) {
				wasConnected = true;
				gatt.disconnect();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			Logger2.logException(e);
			gatt.disconnect();
		}
	}

	@Override
	public void onCharacteristicWrite(final BluetoothGatt gatt,
									  BluetoothGattCharacteristic characteristic, int status) {
		// Only a confirmed Fab2 write is handled here, and it returns before the parent is called.
		// If reading Ee03 throws, the event falls through to the parent handler.
		if (characteristic.getUuid().equals(GattUuids.fboCharacteristicFab2)) {
			try {
				readCharacteristic(gatt, GattUuids.fboServiceEefe, GattUuids.fboCharacteristicEe03);
				return;
			} catch (Exception e) {
				Logger2.logException(e);
				e.printStackTrace();
			}
		}
		super.onCharacteristicWrite(gatt, characteristic, status);

	}
}
