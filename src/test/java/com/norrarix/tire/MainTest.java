/*
 * Tests the Main screen: listing only the signed-in user's cars, opening one, deleting a shared
 * car by long press, the options menu, the upgrade notice, leaving by a double back and starting
 * FoboService. car writes Incar rows directly, and reload broadcasts the reload action and idles
 * so Main lists them again.
 */
package com.norrarix.tire;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.norrarix.tire.activities.GSettings;
import com.norrarix.tire.activities.IncarSettings;
import com.norrarix.tire.activities.Main;
import com.norrarix.tire.activities.SensorsTab;
import com.norrarix.tire.data.Incar;
import com.norrarix.tire.data.Share;
import com.norrarix.tire.data.TireSensor;
import com.norrarix.tire.services.FoboService;
import com.norrarix.tire.start.Host;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainTest extends TestBase {

    /** Stores a car as the sign-in or a sync stores one. */
    private static void car(String email, String airpair, int ownership) throws Exception {
        Incar car = new Incar();
        // For a 16-character airpair substring(15) is its last character: "AIRPAIR000000001" gives
        // "Car 1" and MAC "AA:BB:CC:DD:EE:01".
        car.name = "Car " + airpair.substring(15);
        car.airpair = airpair;
        car.macAddr = "AA:BB:CC:DD:EE:0" + airpair.substring(15);
        car.email = email;
        car.ownership = ownership;
        car.create();
    }

    private void reload() {
        host.app.sendBroadcast(new Intent("com.norrarix.tire.reload"));
        // Host.idle lets the receiver's work finish before the list is read.
        Host.idle();
    }

    @Test
    public void listsTheUsersCarsAndATapOpensTheCar() throws Exception {
        Activity main = signIn("eve@example.com");
        ListView list = host.list(main);
        // noItem shows while the list is empty.
        assertEquals(View.VISIBLE, main.findViewById(R.id.noItem).getVisibility());
        car("eve@example.com", "AIRPAIR000000001", 1);
        car("other@example.com", "AIRPAIR000000002", 1);
        reload();
        assertEquals(1, list.getCount());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.noItem).getVisibility());
        Host.tap(list, 0);
        Intent open = shadowOf(host.app).getNextStartedActivity();
        assertEquals(SensorsTab.class.getName(), open.getComponent().getClassName());
        // The tap opens SensorsTab with the car's airpair as extra.
        assertEquals("AIRPAIR000000001", open.getStringExtra("airpair"));
    }

    @Test
    public void longPressDeletesASharedCarWithItsTireSensors() throws Exception {
        signIn("fay@example.com");
        // -2 is the negative button; it closes the upgrade notice shown at sign-in.
        host.choose(-2);
        car("fay@example.com", "AIRPAIR000000003", 1);
        car("fay@example.com", "AIRPAIR000000004", 0);
        Share share = new Share();
        share.email = "fay@example.com";
        share.airpair = "AIRPAIR000000004";
        share.create();
        TireSensor tire = new TireSensor();
        tire.airpair = "AIRPAIR000000004";
        tire.create();
        reload();
        host.step("hold=0");
        // A hold on row 0 brings up no dialog.
        assertNull(Host.dialog());
        host.step("hold=1");
        // A hold on row 1 does; its first choice deletes AIRPAIR000000004 with its TireSensor
        // rows, leaving one row.
        host.step("choose=0");
        assertEquals(1, host.list(host.activity()).getCount());
        assertNull(Incar.getOneBy("airpair", "AIRPAIR000000004"));
        assertTrue(TireSensor.listBy("airpair", "AIRPAIR000000004").isEmpty());
    }

    @Test
    public void menuOpensSettingsAndAddCar() {
        Activity main = signIn("gil@example.com");
        // The menu is built into a RoboMenu so clickMenuItem can find main_addCar.
        main.onCreateOptionsMenu(new RoboMenu(main));
        shadowOf(main).clickMenuItem(R.id.main_addCar);
        assertEquals(IncarSettings.class.getName(),
                shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
        host.step("menu=main_gSetting");
        assertTrue(host.activity() instanceof GSettings);
    }

    @Test
    public void upgradeNoticeShowsOncePerProcess() {
        signIn("hal@example.com");
        assertTrue(host.screen().contains("A new version is available for hal@example.com"));
        // Once closed, the notice is not shown again when Main is launched anew in the same
        // process.
        host.choose(-2);
        host.launch(Main.class, null);
        assertNull(Host.dialog());
    }

    @Test
    public void backTwiceWithinTwoSecondsLeavesToHome() {
        Activity main = signIn("ida@example.com");
        main.onBackPressed();
        assertEquals(main.getString(R.string.msg_exit), ShadowToast.getTextOfLatestToast());
        // After 2.1 s the first press has expired, so the next only starts the count again; the
        // press after it, within 2 s, starts the home screen.
        host.advance(2100);
        main.onBackPressed();
        assertNull(shadowOf(host.app).getNextStartedActivity());
        main.onBackPressed();
        Intent home = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void resumedScreenStartsFoboServiceWithItsOngoingNotification() {
        signIn("jo@example.com");
        Notification shown = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(500);
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(shown, shadowOf(FoboService.instance).getLastForegroundNotification());
    }
}
