/*
 * Handles intents from NbtWakefulReceiver on an IntentService worker thread, reading the Bluetooth
 * adapter state they carry. When the state is neither turning on nor on, it posts an
 * auto-cancelling notification that opens the system request to enable Bluetooth. The wakeful
 * intent is completed afterwards.
 */
package com.norrarix.tire.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.norrarix.tire.R;
import com.norrarix.tire.receivers.NbtWakefulReceiver;
import com.norrarix.tire.utils.Application;
import com.norrarix.tire.utils.DeviceUtils;

public class NBTState extends IntentService
{
    private NotificationManager notificationManager;

    public NBTState()
    {
        super("BluetoothNotification");
    }

    private void showEnableNotification(Bundle extras)
    {
        // Uses the standard BluetoothAdapter state extra name.
        int adapterState = extras.getInt("android.bluetooth.adapter.extra.STATE");

        if(adapterState == BluetoothAdapter.STATE_TURNING_ON || adapterState == BluetoothAdapter.STATE_ON)
        {
            DeviceUtils.isBluetoothEnabled();
        }
        else
        {
            String text = "";
            this.notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The original extras travel with the enable request.
            intent.putExtras(extras);

            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            Notification.Builder builder = new Notification.Builder(this).setContentTitle("").setSmallIcon(R.drawable.ic_launcher).setAutoCancel(true).setContentText("").setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
            // Posts to the channel that FoboService creates on Android O and later.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) builder.setChannelId("com.norrarix.tire1");
            builder.setContentIntent(contentIntent);
            // The id depends only on the fixed text, so each new notification replaces the
            // previous one.
            this.notificationManager.notify(130 + text.hashCode(), builder.getNotification());
        }
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        boolean isFg = DeviceUtils.AppState.isAppInForeground();
        if(!isFg && Application.getContext() == null)
        {
            Application.setContext(this);
        }

        this.showEnableNotification(intent.getExtras());
        // Completed after the notification work, on the same worker thread.
        NbtWakefulReceiver.completeWakefulIntent(intent);
    }
}
