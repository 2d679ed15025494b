// Stand-in for Google Play services' GcmListenerService, which needs the Play services host app to
// deliver pushes. A push here is an Intent started at the service (startService): its extras
// become onMessageReceived(from, data) on a worker thread, with "from" taken out of the data as
// Play services does.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    public abstract void onMessageReceived(String from, Bundle data);

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Any intent counts as a message; the real service first checks the intent's
                // action and message type.
                Bundle data = intent.getExtras();
                String from = data.getString("from");
                data.remove("from");
                onMessageReceived(from, data);
                stopSelf(startId);
            }
        }, "GcmListenerService").start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
