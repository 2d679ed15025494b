/*
 * Watches BLE advertisements for a nearby sensor that reports pressure and copies a 16-byte id out
 * of the record. It claims the device address for this scanner's position in the shared map and
 * broadcasts state 15 on a conflict, or 0 otherwise. connect() then opens GATT to the device
 * captured by the last accepted advertisement, so it needs a prior successful onLeScan. Action 3
 * selects PsModeGattCallback; any other action selects PlusGattCallback.
 */
package com.norrarix.tire.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.util.Log;

import com.norrarix.tire.activities.BaseActivity;
import com.norrarix.tire.utils.Application;
import com.norrarix.tire.utils.Logger2;

import java.util.HashMap;

public class ConnectingScanCallback extends BaseScanner implements BluetoothAdapter.LeScanCallback {

	public final static String TAG = "";

	private String deviceId;

	private int action;

	private static BluetoothDevice device;

	public ConnectingScanCallback(String targetId, int sensor, int position, int action) {
		this.targetId = targetId;
		this.sensor = sensor;
		this.position = position;
		this.action = action;
		resetIfZero();
	}

	/**
	 * Unlike the first constructor, this one does not clear the cache. It points the static map,
	 * shared by all scanners, at the caller's macs.
	 */
	public ConnectingScanCallback(String targetId, int sensor, int position, HashMap<String,Integer> macs, int action) {
		this.targetId = targetId;
		this.sensor = sensor;
		this.position = position;
		this.action = action;
		connectedDevices = macs;

	}

	public Intent buildIntent(int state, String deviceId) {
		final Intent intent = new Intent("com.norrarix.tire.scan");
		intent.putExtra("macAddr", deviceId);
		intent.putExtra("action", action);
		intent.putExtra("state", state);
		return intent;
	}

	/**
	 * device is static, so this connects to the last device accepted by any instance of this
	 * class. deviceId is the id taken from that instance's own last accepted record.
	 */
	public void connect() {
		Log.i(TAG, "-->" + this.action);
		if (this.action == 3) {
			device.connectGatt(Application.getContext(), false, new PsModeGattCallback(deviceId, this.targetId, Application.getPreferences().getBoolean(this.targetId + "POWERSAVE", false)));
		}
		else {
			device.connectGatt(Application.getContext(), false, new PlusGattCallback(deviceId, this.targetId, sensor, position, Application.getPreferences().getBoolean(this.targetId + "POWERSAVE", false)));
		}

	}

	@Override
	public void onLeScan (BluetoothDevice device, int rssi, byte[] values) {
		String scanRecord = BaseActivity.bytesToHex(values);
		// Besides the record checks, the advertisement must carry pressure above 10 and have an
		// RSSI of -59 dBm or stronger.
		if (scanRecord.indexOf("") != -1 && scanRecord.indexOf("") != -1 && hasPressure(values) && rssi > -60) {

			byte [] longid;
			longid = new byte [16];

			int idOffset = scanRecord.indexOf("") / 2 + 2;
			// The 16 id bytes must fit inside values starting at idOffset; otherwise the
			// advertisement is dropped before System.arraycopy can throw.
			if (idOffset < 0 || idOffset > values.length - longid.length) {
				return;
			}
			System.arraycopy(values, idOffset, longid, 0, longid.length);

			Logger2.info(TAG, device.getAddress() + ">" + this.targetId+">>"+BaseActivity.bytesToPrintableString(longid));

			this.device = device;

			deviceId = BaseActivity.bytesToPrintableString(longid);

			Logger2.info(TAG, device.getAddress() + ">>>" + this.sensor);
			Logger2.info(TAG, device.getAddress() + ">>>" + this.position);

			// An address already claimed by another position is reported as state 15 and not
			// recorded again. Otherwise it is claimed for this position, and state 0 tells
			// listeners that connect() can now be called.
			if (isConflict(device.getAddress())){
				Application.sendBroadcast(buildIntent(15, device.getAddress()));
			}
			else {

				connectedDevices.put(device.getAddress(), this.position);
				Application.sendBroadcast(buildIntent(0, device.getAddress()));
			}

			return;
        }
	}
}
