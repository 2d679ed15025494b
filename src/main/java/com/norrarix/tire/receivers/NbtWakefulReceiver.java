/*
 * Copies every received broadcast's extras onto an intent for the NBTState service and starts it
 * through startWakefulService, which holds a wake lock while the service starts.
 */
package com.norrarix.tire.receivers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.norrarix.tire.services.NBTState;

public class NbtWakefulReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent startServiceIntent = new Intent(context, NBTState.class);
		startServiceIntent.putExtras(intent.getExtras());
		startWakefulService(context, startServiceIntent);
	}
}
