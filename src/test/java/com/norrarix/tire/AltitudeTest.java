/*
 * Checks how the app finds its altitude and uses it. With gauge pressure on, a fix without
 * altitude leads to a lookup and the shown pressure gains the air pressure of that height; a fix
 * with altitude is stored rounded, and once a barometer exists its readings take over from the
 * fix.
 */
package com.norrarix.tire;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;

import com.norrarix.tire.receivers.LUBroadcast;
import com.norrarix.tire.start.Host;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AltitudeTest extends TestBase {
    @BeforeClass
    public static void withCar() throws Exception {
        carOnServer("cloud-car.json");
    }

    private SharedPreferences prefs() {
        // The app's own preferences file, which holds GAUGEPRESSURE and ALTITUDE.
        return host.app.getSharedPreferences("com.norrarix.tire", 0);
    }

    @Test
    public void gaugePressureAddsTheElevationOfTheFix() {
        signIn("anna@example.com");
        prefs().edit().putBoolean("GAUGEPRESSURE", true).commit();
        host.step("tap=0"); // the car's tire screen starts LocationWatch
        host.step("fix=47.38,8.54"); // no altitude: looked up (Zurich, 408 m)
        // The lookup runs in the background, so the test polls for up to 20 s.
        host.waitFor(() -> prefs().getInt("ALTITUDE", 0) == 408, 20000);
        // Pausing and resuming lets the screen read the stored altitude again.
        host.current.pause().resume();
        assertTrue(host.screen().contains("Front: 244 kPa")); // 240 + 4.45 kPa for 408 m
    }

    @Test
    public void altitudeComesFromThePressureSensorElseFromTheFix() {
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setAltitude(512.6);
        Intent update = new Intent(host.app, LUBroadcast.class).putExtra("com.google.android.location.LOCATION", fix);
        host.app.sendBroadcast(update);
        // 512.6 m is stored rounded to 513.
        host.waitFor(() -> prefs().getInt("ALTITUDE", 0) == 513, 5000);

        Sensor barometer = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        ShadowSensorManager sensors = shadowOf((SensorManager) host.app.getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(barometer);
        // The same fix again, now with a barometer present, must leave the stored value alone.
        host.app.sendBroadcast(update);
        Host.idle();
        for (int i = 0; i < 6; i++) {
            assertEquals(513, prefs().getInt("ALTITUDE", 0)); // stored at the sixth reading
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(barometer, new float[]{954.6f}).build());
        }
        // The stored value is the barometric altitude for 954.6 hPa against standard sea-level
        // pressure, rounded.
        assertEquals(Math.round(SensorManager.getAltitude(1013.25f, 954.6f)), prefs().getInt("ALTITUDE", 0));
    }
}
