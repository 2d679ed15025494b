/*
 * Drives a car with one extra sensor through a high reading and checks the notification text and
 * how often the alarm beeps, before and after the alert is acknowledged; beeps counts the alarm
 * sounds played so far.
 */
package com.norrarix.tire;

import android.content.Intent;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ExtraSensorAlertsTest extends TestBase {

    private int beeps() {
        return Collections.frequency(host.sounds(), "alarm_beep");
    }

    /** The car list shows the latest readings again every 5 s, so an alert repeats while it lasts. */
    @Test
    public void extraSensorAlertRepeatsAfter85sOrAfter900sOnceAcknowledged() {
        // A 260 kPa reading on extra sensor x1 raises the "slightly high" notice beside the
        // ongoing "Running..." one.
        signInAnd("anna@example.com", "car=Blue", "tap=0", "extra=Spare", "back", "reading=x1:260:25:31");
        assertEquals(Arrays.asList("Running...", "(260 kPa) Blue Spare pressure is slightly high."), host.notifications());
        // One beep in the first 80 s and a second by 90 s: the unacknowledged alert repeats after
        // 85 s.
        host.step("wait=80");
        assertEquals(1, beeps());
        host.step("wait=10");
        assertEquals(2, beeps());

        // Tapping it opens the car's extra sensors, which acknowledge the sensor's next reading.
        host.step("notification=1");
        host.step("reading=x1:266:25:31");
        assertEquals(Collections.singletonList("Running..."), host.notifications());
        host.step("back");
        // After acknowledging, 880 s pass with no new beep and the third comes by 910 s, so the
        // repeat now waits 900 s.
        host.step("wait=880");
        assertEquals(2, beeps());
        host.step("wait=30");
        assertEquals(3, beeps());
        assertEquals(Arrays.asList("Running...", "(266 kPa) Blue Spare pressure is slightly high."), host.notifications());
    }

    /** An alert reaching the car screen already open on its main tires brings the extra sensors' list. */
    @Test
    public void alertForTheOpenCarShowsItsExtraSensorsList() {
        signInAnd("cleo@example.com", "car=Blue", "tap=0", "extra=Spare", "back", "tap=0", "tab=1", "tab=0", "reading=x1:260:25:31");
        host.current.newIntent(new Intent(host.activity().getIntent()).putExtra("alerttype", 1));
        host.step("wait=1");
        assertTrue(host.screen(), host.screen().contains("row 0: TextView: Spare"));
    }
}
