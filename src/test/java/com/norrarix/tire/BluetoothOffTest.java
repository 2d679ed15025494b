/*
 * Checks that Bluetooth going off, and not coming on, posts a notice, and that tapping the notice
 * opens the system request to enable Bluetooth.
 */
package com.norrarix.tire;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class BluetoothOffTest extends TestBase {
    @Test
    public void switchingBluetoothOffPostsTheEnableNotice() {
        ShadowNotificationManager notices = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE));
        host.step("bluetooth=on");
        assertEquals(0, notices.size());
        host.step("bluetooth=off");
        assertEquals(1, notices.size());
        Notification notice = notices.getAllNotifications().get(0);
        // The saved intent is read back through the shadow of the notice's PendingIntent.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(notice.contentIntent).getSavedIntent().getAction());
    }
}
