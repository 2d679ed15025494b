/*
 * A Locale/Tasker plugin setting receiver that starts or stops FoboService. A bundle is accepted
 * only when its FOBOTIREBUNDLE string equals that same key name. Its ISTURNON flag, which defaults
 * to true, chooses between start and stop.
 */
package com.norrarix.tire.receivers;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.norrarix.tire.services.FoboService;
import com.twofortyfouram.locale.sdk.client.receiver.AbstractPluginSettingReceiver;

public class TaskerBroadcast extends AbstractPluginSettingReceiver {

    @Override
    protected boolean isAsync() {
        // The plugin SDK runs firePluginSetting directly on the broadcast, with no background
        // thread.
        return false;
    }

    @Override
    protected boolean isBundleValid(Bundle conditionBundle) {
        return "FOBOTIREBUNDLE".equals(conditionBundle.getString("FOBOTIREBUNDLE", ""));
    }

    @Override
    protected void firePluginSetting(final Context context, Bundle conditionBundle) {
        // Read settingsBundle from condition config
        boolean isRunning = conditionBundle.getBoolean("ISTURNON", true);
        // Start/Stop service based on condition state
        if (isRunning) {
            // From Android O, a service started from the background must be started as a
            // foreground service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(context, FoboService.class));
            } else {
                context.startService(new Intent(context, FoboService.class));
            }
        } else {
            context.stopService(new Intent(context, FoboService.class));
        }
    }


}
