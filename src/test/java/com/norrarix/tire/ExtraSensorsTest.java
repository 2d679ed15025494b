/*
 * Exercises a car's extra sensors: installing one to the device, editing and syncing its
 * thresholds, disabling, reinstalling and releasing it, and the row's long-press menu. extrasOpen
 * sets up each test and records the car's airpair, which sensor then uses to find TireSensor rows
 * by tire position. limits reads what the TireSensors.Sensor of a name holds, so stored thresholds
 * can be compared with the device's. Tests must call extrasOpen before sensor.
 */
package com.norrarix.tire;

import com.norrarix.tire.data.Sensor;
import com.norrarix.tire.data.TireSensor;
import com.norrarix.tire.data.User;
import com.norrarix.tire.start.Car;
import com.norrarix.tire.stubs.TireSensors;
import com.norrarix.tire.utils.Application;
import com.norrarix.tire.utils.GattUuids;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The car's extra sensors (SensorsTab's second tab) against the sensor stand-ins. */
public class ExtraSensorsTest extends TestBase {
    /** Tests share the class's database: each has a user (and car) of its own. */
    private static int users;
    /**
     * The shown car's airpair, set by extrasOpen; sensor finds rows by it.
     */
    private String airpair;

    /** Signs in a new user with a car, the extra sensors given stored (installed) for it, and opens its extra sensors. */
    private void extrasOpen(String... names) throws Exception {
        // The pre-increment gives owner1, owner2 and so on, so no two tests share a user.
        signInAnd("owner" + ++users + "@example.com", "car=Blue", "tap=0");
        for (String name : names) {
            steps("extra=" + name);
        }
        // Read while the car screen is still the one shown, right after the extras are added.
        airpair = Car.shown(host);
        // Back on the car list the scan takes the new sensors in.
        steps("back", "tap=0", "tab=1", "wait=1");
        for (int i = 1; i <= names.length; i++) {
            // One reading per added sensor (x1, x2, ...), so every row has a value before the test
            // starts.
            steps("reading=x" + i + ":230:20:30");
        }
    }

    private TireSensor sensor(int row) throws Exception {
        // Rows count from 0 while tirePos starts at 1, so row 0 is tirePos 1.
        return TireSensor.listBy(false, false, "airpair", airpair, "tirePos", row + 1).get(0);
    }

    /** The minimum and maximum pressure the sensor stand-in holds (EE05, little-endian shorts). */
    private static List<Short> limits(String name) {
        ByteBuffer ee05 = ByteBuffer.wrap(TireSensors.Sensor.named(name, true).settings.get(GattUuids.fboCharacteristicEe05))
                .order(ByteOrder.LITTLE_ENDIAN);
        // The two getShort calls read the first four bytes in order: the minimum, then the
        // maximum.
        return Arrays.asList(ee05.getShort(), ee05.getShort());
    }

    @Test
    public void addedSensorIsInstalledOverBleAndListedWithItsReading() throws Exception {
        extrasOpen();
        // "Stolen" is held under another owner's key, so choosing it for the install must fail.
        TireSensors.Sensor.named("Stolen", true).install(TireSensors.Sensor.FREE, 1, "another user's key");
        // Thresholds are picked in the unit chosen in the car's settings: psi, 5 to 87 by 0.5.
        Application.getPreferencesEditor().putInt("pressureUnit", 2).commit();
        // With no name typed the add is refused.
        steps("menu=sensor_add", "choose=-1");
        assertShows(R.string.msg_add_tire_name);
        // On the psi scale a pick is 5 + index × 0.5, so 40, 44 and 50 are 25, 27 and 30 psi,
        // stored below as 172, 186 and 207 kPa; with no sensor chosen the search reports none
        // found after 20 s.
        steps("menu=sensor_add", "type=addItemEditText:Spare", "pick=40,44,50", "choose=-1", "choose=-1", "wait=20");
        assertShows(R.string.msg_extraSensorNotFound);
        steps("choose=-1", "xsensor=Stolen", "wait=1");
        assertShows(R.string.title_extraSensorWrong);
        steps("choose=-1", "xsensor=Spare", "wait=1");
        assertShows(R.string.msg_extraSensorInstalled);
        steps("choose=-1", "reading=x1:260:25:31");
        // The row shows the recommended 27.0 psi and the 260 kPa reading as 37.8 psi.
        assertTrue(host.screen(), host.screen().matches("(?s).*row 0: TextView: Spare TextView: \\(RP: 27.0\\) .* psi TextView: 37.8 .*"));
        TireSensor sensor = sensor(0);
        TireSensors.Sensor device = TireSensors.Sensor.named("Spare", true);
        // The row takes the device's MAC, the three thresholds in kPa and status 1, while the
        // device takes the user's secret key as owner and id 1.
        assertEquals(Arrays.asList(device.mac(), 172L, 186L, 207L, 1),
                Arrays.asList(sensor.macAddr, sensor.tMin, sensor.tRec, sensor.tMax, sensor.status));
        assertEquals(Arrays.asList(User.getCurrentUser().secretKey, 1), Arrays.asList(device.owner, device.id));
        assertEquals(Arrays.asList((short) 172, (short) 207), limits("Spare"));
    }

    @Test
    public void editedThresholdsAreSyncedToTheSensorNotToAnother() throws Exception {
        extrasOpen("Spare", "Trailer");
        // The edit only stores the new thresholds at first: the row's status is 5 until the sensor
        // takes them.
        steps("hold=0", "choose=0", "pick=35,40,46", "choose=-1", "choose=-1");
        assertEquals(5, (int) sensor(0).status);
        // Opening the row's edit again pushes the stored values; Trailer is refused and Spare
        // accepts them.
        steps("hold=0", "choose=0", "choose=-1", "xsensor=Trailer", "wait=1");
        assertShows(R.string.title_extraSensorWrong);
        steps("choose=-1", "xsensor=Spare", "wait=1");
        assertShows(R.string.msg_extraSensorSynced);
        // Picks five apart are 25 kPa apart here (210, 235, 265); once synced the row is back at
        // status 1 and the device holds the new minimum and maximum.
        assertEquals(Arrays.asList(210L, 235L, 265L, 1), Arrays.asList(sensor(0).tMin, sensor(0).tRec, sensor(0).tMax, sensor(0).status));
        assertEquals(Arrays.asList((short) 210, (short) 265), limits("Spare"));
    }

    @Test
    public void disabledSensorIsReinstalledNotWithAListedOneAndReleasedItsRowGoes() throws Exception {
        extrasOpen("Spare", "Trailer");
        // Choice 5 sets the row's status to 0.
        steps("hold=0", "choose=5", "choose=-1");
        assertEquals(0, (int) sensor(0).status);
        // Reinstalling the disabled sensor refuses Trailer, already listed for the car, and
        // accepts Spare, whose row returns to status 1.
        steps("hold=0", "choose=0", "choose=-1", "xsensor=Trailer");
        assertShows(R.string.msg_extraSensorDuplicatedReinstalling);
        steps("choose=-1", "xsensor=Spare", "wait=1");
        assertShows(R.string.msg_extraSensorInstalled);
        assertEquals(1, (int) sensor(0).status);
        // Choice 4 releases the sensor: its row is deleted, Trailer moves up to row 0, and the
        // device is left with no owner and id 15.
        steps("choose=-1", "hold=0", "choose=4", "choose=-1", "xsensor=Spare", "wait=1");
        assertShows(R.string.msg_extraSensorReleased);
        assertEquals(1, TireSensor.listBy("airpair", airpair).size());
        assertTrue(host.screen().contains("row 0: TextView: Trailer"));
        TireSensors.Sensor device = TireSensors.Sensor.named("Spare", true);
        assertEquals(Arrays.asList(null, 15), Arrays.asList(device.owner, device.id));
    }

    @Test
    public void menuClearsTheReadingAndTogglesGaugePressureAndAlerts() throws Exception {
        extrasOpen("Spare");
        // Choice 1 clears the shown reading to "--", choice 2 toggles the GAUGEPRESSURE preference
        // and choice 3 toggles the sensor's mode between 0 and 1; each is done twice below so both
        // return.
        steps("reading=x1:260:25:31", "hold=0", "choose=1");
        assertTrue(host.screen(), host.screen().matches("(?s).*row 0: TextView: Spare .* kPa TextView: -- .*"));
        steps("hold=0", "choose=2");
        assertTrue(Application.getPreferences().getBoolean("GAUGEPRESSURE", false));
        steps("hold=0", "choose=3");
        assertEquals(1, (int) sensor(0).mode);
        steps("hold=0", "choose=2", "hold=0", "choose=3");
        assertEquals(Arrays.asList(false, 0), Arrays.asList(Application.getPreferences().getBoolean("GAUGEPRESSURE", true), sensor(0).mode));
    }

    /** A sensor or extra sensor stored before any battery reading seeds no battery average. */
    @Test
    public void sensorsStoredBeforeAnyBatteryReadingSeedNoAverage() throws Exception {
        signIn("owner" + ++users + "@example.com");
        TireSensor extra = new TireSensor();
        extra.macAddr = "00:11:22:33:44:AA";
        // Rows are created through createAndNotify with no battery reading; the averaging key is
        // the MAC followed by BATTERYAVERAGING, and neither the TireSensor nor the Sensor adds
        // one.
        extra.createAndNotify(false);
        Sensor tire = new Sensor();
        tire.macAddr = "00:11:22:33:44:AB";
        tire.createAndNotify(false);
        assertFalse(Application.getPreferences().contains("00:11:22:33:44:AABATTERYAVERAGING"));
        assertFalse(Application.getPreferences().contains("00:11:22:33:44:ABBATTERYAVERAGING"));
    }
}
