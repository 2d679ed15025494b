/*
 * Runs on each alarm broadcast. If the process has no shared context, it restores the context and
 * the database. It then logs the time and, only when a user is signed in, asks the active scanner
 * callback to write its sensor data before starting a cloud sync. Any exception is printed and
 * swallowed, so the receiver always returns normally.
 */
package com.norrarix.tire.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.norrarix.tire.bluetooth.BleScanner;
import com.norrarix.tire.bluetooth.TireScanCallback;
import com.norrarix.tire.data.User;
import com.norrarix.tire.internet.CloudSyncTask;
import com.norrarix.tire.services.BTScanner;
import com.norrarix.tire.utils.Application;
import com.norrarix.tire.utils.DeviceUtils;
import com.norrarix.tire.utils.Logger2;

public class DailyAlarmBroadcast extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Application.getContext() == null) {
			Application.setContext(context);
			Application.initDatabase();
		}
		try {
			Logger2.info(DailyAlarmBroadcast.class.getSimpleName(), DeviceUtils.TimeUtils.getCurrentDateTime());

			if (User.getCurrentUser() == null) {
				return;
			}

			// The data write depends on the callback's runtime type; with neither type the cloud
			// sync still runs.
			if(BTScanner.currentCallback instanceof BleScanner) {
				((BleScanner) BTScanner.currentCallback).syncSensors(false);

			} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && BTScanner.currentCallback instanceof TireScanCallback) {
				((TireScanCallback) BTScanner.currentCallback).syncToDatabase(false);

			}
			CloudSyncTask.run();


		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
