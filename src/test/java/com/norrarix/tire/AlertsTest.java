/*
 * Checks tire alerts end to end through the test host. Readings that cross pressure, temperature
 * or battery thresholds must post the expected text and play the expected sound, and opening the
 * car's screen must clear them and keep later readings from notifying or beeping. Alerts must also
 * survive a reopening of the car whose reload fails.
 */
package com.norrarix.tire;

import com.norrarix.tire.data.Incar;

import org.junit.Test;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AlertsTest extends TestBase {

    @Test
    public void tiresCrossingThresholdsNotifyWithTextAndToneSilentOnTheCarScreenClearedOnOpening() {
        signInAnd("anna@example.com", "car=Blue", "tap=0", "back");
        // The battery shown is the sensor's hourly average, none yet for FL: low.
        String[][] alerts = {
                {"4:240:25:20", "Blue: Sensor battery low (FL)", "fobo_spectra"},
                {"1:290:25:31", "(290 kPa) Blue: the pressure of the front right tire (FR) is slightly high.", "fobo_spectra"},
                {"2:200:25:31", "(200 kPa) Blue: the pressure of the rear right tire (RR) is too low.", "alarm_beep"},
                {"3:360:25:31", "(360 kPa) Blue: the pressure of the rear left tire (RL) is too high.", "alarm_beep"},
                {"4:0:25:31", "Blue: a tire is deflated.", "alarm_beep"},
                {"3:205:25:31", "(205 kPa) Blue: the pressure of the rear left tire (RL) is slightly low.", "fobo_spectra"},
                {"4:330:25:31", "(330 kPa) Blue: the pressure of the front left tire (FL) is too high.", "alarm_beep"},
                {"1:150:25:31", "(150 kPa) Blue: the front right tire (FR) is deflated.", "alarm_beep"},
                {"2:240:75:31", "(75 °C) Blue: the temperature of the rear right tire (RR) is high.", "alarm_beep"}};
        for (String[] alert : alerts) {
            // A reading is position:pressure:temperature:battery; by the expected texts, positions
            // 1 to 4 are FR, RR, RL and FL.
            host.step("reading=" + alert[0]);
            assertTrue(alert[0] + " " + host.notifications(), host.notifications().contains(alert[1]));
            List<String> sounds = host.sounds();
            // Each reading plays a sound, so only the newest is checked.
            assertEquals(alert[2], sounds.get(sounds.size() - 1));
        }
        // Nine readings leave five notifications, so some later alerts replace earlier ones
        // instead of adding up.
        assertEquals(5, host.notifications().size());

        host.step("tap=0");
        // Opening the car's tire screen clears its alerts and leaves only the ongoing "Running..."
        // notice.
        assertEquals(Collections.singletonList("Running..."), host.notifications());
        int beeps = Collections.frequency(host.sounds(), "alarm_beep");
        host.step("reading=2:200:26:31");
        assertEquals(Collections.singletonList("Running..."), host.notifications());
        // The beep count is compared, since an unchanged last sound would not prove silence.
        assertEquals(beeps, Collections.frequency(host.sounds(), "alarm_beep"));
    }

    /** Opening a car again when its reload fails (a unit firmware too short to read) leaves its alerts on. */
    @Test
    public void alertsStayOnAfterAFailedReloadOfTheCar() throws Exception {
        signInAnd("bea@example.com", "car=Blue", "tap=0", "back");
        Incar incar = Incar.listAll().get(0);
        incar.fwVersion = "R03";
        // Stored, so the next opening of the car reads the short firmware.
        incar.update();
        steps("tap=0", "back", "reading=1:150:25:31");
        assertTrue(host.notifications().toString(), host.notifications().contains("(150 kPa) Blue: the front right tire (FR) is deflated."));
    }
}
