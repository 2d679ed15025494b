/*
 * Tests the phone app's watch side under Robolectric through the shared host. The first test signs
 * in, puts the car's unit in range and feeds readings. It then opens the watch's car list and its
 * tire screen, and checks the texts, colours and icons as a later reading ages. The second test
 * builds WearService on its own with no tire service running. It checks that the car list it
 * publishes is empty, and that destroying it clears its static instance and unregisters its
 * receivers.
 */
package com.norrarix.tire;

import android.graphics.Color;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;
import com.norrarix.tire.services.WearService;
import com.norrarix.tire.start.Host;
import com.norrarix.tire.utils.Application;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WatchTest extends TestBase {
    /** anna@example.com has a car on the cloud stand-in (sensor 3 disabled): signing in brings it. */
    @BeforeClass
    public static void withCar() throws Exception {
        carOnServer("cloud-car.json");
    }

    /**
     * Compares by the resource id the ImageView's drawable was created from, so assertions name
     * R.mipmap ids instead of comparing bitmaps.
     */
    private int image(int id) {
        return shadowOf(((ImageView) host.activity().findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private TextView pressure() {
        return host.activity().findViewById(R.id.pressureTextView);
    }

    @Test
    public void watchListsTheCarAndShowsItsTiresAsTheyChange() {
        // Opened once on the phone, the car's tires are known to the scan; its unit, in range, then
        // takes the settings sync a car brought by sign-in still needs (the scan waits for it).
        signInAnd("anna@example.com", "tap=0", "unit=NRXDEMOCAR000001", "back", "watch", "reading=1:230:25:30", "reading=2:230:25:30:2", "wait=1");
        // The car list row shows the car's name, and its picture is the danger icon while a sensor
        // is off or in fault.
        assertTrue(host.screen().contains("TextView: Blue Estate"));
        assertEquals(R.mipmap.ic_incar_danger, image(R.id.incar_picture));

        // On the watch screen "tap" clicks a child of the WearableListView, not a ListView row.
        host.step("tap=0");
        // Slots FL, FR / RL, RR: sensor 4 has no reading yet, 3 is disabled, 2 reports a fault.
        assertTrue(host.screen().contains("== IncarActivity [Tire Monitor]\n  TextView: --\n  TextView: 230\n  TextView: 25°C\n"
                + "  TextView: Off\n  TextView: Err\n  TextView: Tire Monitor\n"));
        // A fresh reading is drawn in white, and the battery icon is the coloured variant.
        assertEquals(Color.WHITE, pressure().getCurrentTextColor());
        assertEquals(R.mipmap.ic_battery_4_bar_color, image(R.id.batteryImageView));

        // The wait advances the app clock by 300 seconds, one second at a time, with no newer
        // reading arriving.
        steps("reading=1:240:30:30", "wait=300"); // stale
        assertEquals("240", pressure().getText().toString());
        // The last value is kept but drawn grey, and the battery icon loses its colour.
        assertEquals(Color.rgb(140, 140, 140), pressure().getCurrentTextColor());
        assertEquals(R.mipmap.ic_battery_4_bar, image(R.id.batteryImageView));
    }

    @Test
    public void watchServiceWithoutTheTireServiceSendsNoCarsAndLetsGoWhenDestroyed() {
        Application.setContext(host.app);
        // Counted before the service exists, so the final check proves destroy unregistered
        // exactly what create registered.
        int receivers = shadowOf(host.app).getRegisteredReceivers().size();
        ServiceController<WearService> wear = Robolectric.buildService(WearService.class).create();
        Host.idle(); // connected: the car list goes out, empty while FoboService is not running
        // get(0) expects the service to have put one data item at that path once the looper ran.
        assertEquals(Collections.emptyList(), DataMapItem.fromDataItem(Wearable.DataApi.getDataItems(null,
                Uri.parse("wear://phone/incar")).await(0, null).get(0)).getDataMap().get("/incar"));
        wear.destroy();
        // destroy must clear the static instance, or later code would still reach a dead service.
        assertNull(WearService.instance);
        assertEquals(receivers, shadowOf(host.app).getRegisteredReceivers().size());
    }
}
