/*
 * Runs a cloud sync for every GCM message, whatever its type, which is only logged. If the
 * database is not ready, it is first initialised with the application as context.
 */
package com.norrarix.tire.services;

import android.os.Bundle;
import android.util.Log;

import com.norrarix.tire.internet.CloudSyncTask;
import com.norrarix.tire.utils.Application;
import com.google.android.gms.gcm.GcmListenerService;

public class NGcm extends GcmListenerService {

    private void handleMessage(Bundle data) {
        String type = data.getString("type");
        Log.i("Services.NGcm", "" + type);

        if (!Application.isDatabaseReady()) {
            Application.setContext(this.getApplication());
            Application.initDatabase();
        }

        CloudSyncTask.run();
    }

    @Override
    public void onMessageReceived(String s, Bundle bundle) {
        this.handleMessage(bundle);
    }
}
