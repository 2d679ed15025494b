/*
 * Covers the foreground FoboService and its companions: the ongoing notification and its Disable
 * action, AlarmMng being restarted after a stop, OverlayService following the overlay setting, and
 * a notice when another device changes the car's settings. The last test talks to the local cloud
 * server as the app does: call enciphers a JSON request and deciphers the reply, and sync runs one
 * whole CloudSyncTask and waits for it to end.
 */
package com.norrarix.tire;

import android.app.Notification;
import android.content.Intent;
import android.os.Process;

import com.google.gson.Gson;
import com.norrarix.tire.crypto.SecureCipher;
import com.norrarix.tire.internet.CloudSyncTask;
import com.norrarix.tire.services.AlarmMng;
import com.norrarix.tire.services.FoboService;
import com.norrarix.tire.services.OverlayService;
import com.norrarix.tire.start.Car;
import com.norrarix.tire.start.Host;
import com.norrarix.tire.utils.Application;
import com.norrarix.tire.utils.DeviceUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class FoboServiceTest extends TestBase {

    /**
     * Asks DeviceUtils whether a service with this class's name is running.
     */
    private static boolean running(Class<?> service) {
        return DeviceUtils.AppState.isServiceRunning(service.getName());
    }

    @Test
    public void ongoingNotificationsDisableStopsTheServicesAndCancelsTheNotifications() {
        signInAnd("anna@example.com", "car=Blue", "tap=0", "back", "reading=1:290:25:31", "home");
        Notification ongoing = host.shownNotifications()[0].getNotification();
        assertEquals("Running...", ongoing.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Fobo Tire Service", ongoing.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("Disable", ongoing.actions[0].title.toString());
        // The ongoing notification plus one more raised by the reading.
        assertEquals(2, host.notifications().size());

        // Taps the first notification's first action, Disable: the service instance is cleared,
        // AlarmMng stops, every notification goes and the process is killed.
        host.step("notification=0:0");
        assertNull(FoboService.instance);
        assertFalse(running(AlarmMng.class));
        assertEquals(Collections.emptyList(), host.notifications());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void reviverRestartsStoppedServicesAndFollowsTheOverlaySetting() {
        signInAnd("ben@example.com");
        host.app.stopService(new Intent(host.app, AlarmMng.class));
        // Running pending service work alone does not bring AlarmMng back; it is running again
        // within 5 s of test time.
        host.runServices();
        assertFalse(running(AlarmMng.class));
        host.step("wait=5");
        assertTrue(running(AlarmMng.class));

        // tap=3 on the general settings flips the overlay option, so the first pass turns it on
        // and the second off; within 5 s the service and its single window follow.
        for (boolean on : new boolean[]{true, false}) {
            host.step("menu=main_gSetting");
            host.step("tap=3");
            host.step("back");
            assertEquals(on, Application.getDefaultPreferences().getBoolean("ISOVERLAYSERVICEENABLED", false));
            host.step("wait=5");
            assertEquals(on, running(OverlayService.class));
            assertEquals(on ? 1 : 0, host.windows().size());
        }
    }

    @Test
    public void carChangedBySyncRaisesTheNewSettingNotice() throws Exception {
        signInAnd("cleo@example.com", "car=Blue");
        sync();
        // The same account on another phone renames the car.
        String token = ((Map<?, ?>) call("user/login", "{\"email\":\"cleo@example.com\"}", "").get("login")).get("token").toString();
        String airpair = Car.shown(host);
        // A sync change with action 2 on table incar, its values and match conditions both sent as
        // base64 JSON, renames this car to Red.
        call("sync", "[{\"action\":2,\"tableName\":\"incar\",\"jValues\":\"" + base64("{\"name\":\"Red\"}")
                + "\",\"jConditions\":\"" + base64("{\"airpair\":\"" + airpair + "\"}") + "\"}]", "&token=" + token);
        sync();
        // The notice is the second one, after "Running...", on a channel of its own.
        assertEquals("New settings received for Red.", host.notifications().get(1));
        assertEquals("com.norrarix.tire1", host.shownNotifications()[1].getNotification().getChannelId());
    }

    /** One whole sync, after any that runs. */
    private void sync() {
        // Any sync already running is waited out first, so the one started next is the one
        // awaited; each wait gives up after 20 s.
        host.waitFor(() -> !CloudSyncTask.isBusy(), 20000);
        CloudSyncTask.run();
        // Host.idle lets main-thread work posted by the start run before the second wait.
        Host.idle();
        host.waitFor(() -> !CloudSyncTask.isBusy(), 20000);
    }

    private static String base64(String json) {
        return Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    /** A request to the cloud stand-in as an app sends it: the JSON enciphered in field data. */
    private static Map<?, ?> call(String path, String json, String fields) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + server.getPort() + "/" + path).openConnection();
        connection.setDoOutput(true);
        // A form body: data holds the URL-encoded ciphertext of the JSON, and fields, empty or
        // starting with "&", is appended after it.
        connection.getOutputStream().write(("data=" + URLEncoder.encode(SecureCipher.encrypt(json), "UTF-8") + fields).getBytes(StandardCharsets.UTF_8));
        Map<?, ?> reply = new Gson().fromJson(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8), Map.class);
        // The reply is JSON whose data field holds enciphered JSON; that is deciphered and parsed
        // into the returned map.
        return new Gson().fromJson(SecureCipher.decrypt((String) reply.get("data")), Map.class);
    }
}
