/*
 * Looks for a known sensor whose 6-byte id appears within targetId and takes the sensor number
 * from the low nibble of a nearby record byte. It claims the address for this position and
 * broadcasts action 4 with state 15 on a conflict, or state 10 with position and sensor. Unlike
 * the other scanners it opens no GATT connection.
 */
package com.norrarix.tire.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.norrarix.tire.activities.BaseActivity;
import com.norrarix.tire.utils.Application;
import com.norrarix.tire.utils.Logger2;

public class SensorScanCallback extends BaseScanner implements BluetoothAdapter.LeScanCallback {

	public final static String TAG = "";

	/**
	 * sensor keeps its default of 0 until a matching advertisement sets it. A position of 0 clears
	 * the shared address map.
	 */
	public SensorScanCallback(String targetId, int position) {
		this.targetId = targetId;
		this.position = position;
		resetIfZero();
	}

	public Intent buildIntent(int state, String deviceId) {
		final Intent intent = new Intent("com.norrarix.tire.scan");
		intent.putExtra("action", 4);
		intent.putExtra("macAddr", deviceId);
		intent.putExtra("state", state);
		intent.putExtra("position", position);
		intent.putExtra("sensor", sensor);
		return intent;
	}

	@Override
	public void onLeScan(final BluetoothDevice device, int rssi, byte[] values) {

		String scanRecord = BaseActivity.bytesToHex(values);
		Logger2.info(TAG, device.getAddress() + ">>"+scanRecord);

		if (scanRecord.indexOf("") != -1 && hasPressure(values) && rssi > -60) {
			byte [] longid;
			longid = new byte [6];
			// Hex offsets are halved to get byte offsets in the scan record.
			int idOffset = scanRecord.indexOf("", scanRecord.indexOf("") + 1) / 2 + 2;
			// Drops records too short to hold all 6 id bytes at idOffset.
			if (idOffset < 0 || idOffset > values.length - longid.length) {
				return;
			}
			System.arraycopy(values, idOffset, longid, 0, longid.length);
			Logger2.info(TAG, device.getAddress() + ">>"+BaseActivity.bytesToPrintableString(longid));

			// A match only needs the printable id to occur somewhere inside targetId, so one
			// targetId string can match any id it contains.
			if(targetId.indexOf(BaseActivity.bytesToPrintableString(longid))!= -1) {

				// The sensor byte lies 6 bytes past the start of the id. For example, an id found
				// at hex index 40 starts at byte 20, so the sensor byte is values[26].
				int sensorIndex = scanRecord.indexOf(BaseActivity.bytesToHex(longid)) / 2 + 6;
				if (sensorIndex < 0 || sensorIndex >= values.length) {
					return;
				}
				// Only the low nibble is kept; for example, 0x3A gives sensor 10.
				this.sensor = values[sensorIndex] & 0x0f;

				Logger2.info(TAG, device.getAddress() + ">>>" + sensor);
				Logger2.info(TAG, device.getAddress() + ">>>" + position);
				// State 15 reports an address claimed by another position; otherwise the address
				// is claimed here and state 10 carries the sensor and position.
				if (isConflict(device.getAddress())){
					Application.sendBroadcast(buildIntent(15, device.getAddress()));
				}
				else {
					connectedDevices.put(device.getAddress(), this.position);
					Application.sendBroadcast(buildIntent(10, device.getAddress()));
				}

				return;
			}
        }
	}
}
