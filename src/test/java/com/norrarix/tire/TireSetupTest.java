/*
 * Drives the car screen's sensor flows: setup after pairing a first-generation unit, replacing,
 * rotating, enabling signal plus, and the timeout of an armed mode. Each flow is played with Host
 * steps. Its outcome is read back from the Sensor rows, which sensors() lays out by tire position,
 * and from the TireSensors sensor objects. Position 1 is FR and 4 is FL here, as the readings
 * shown on screen bear out.
 */
package com.norrarix.tire;

import android.view.View;
import android.widget.TextView;

import com.norrarix.tire.data.Sensor;
import com.norrarix.tire.start.Car;
import com.norrarix.tire.stubs.TireSensors;
import com.norrarix.tire.utils.Application;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The tire sensors' flows of the car screen (TireDetailsFragment) against the sensor stand-ins. */
public class TireSetupTest extends TestBase {
    /**
     * The airpair of the unit the first test pairs.
     */
    private static final String AIRPAIR = "NX7A21C9E3B4D058";
    /** Tests share the class's database: each has a user (and car) of its own. */
    private static int users;

    /** Signs in a new user with a car whose four sensors are installed, opened; returns its airpair. */
    private String carOpen(String... steps) throws Exception {
        // ++users runs before the concatenation, so the first call signs in driver1.
        signInAnd("driver" + ++users + "@example.com", "car=Blue", "tap=0");
        steps(steps);
        return Car.shown(host);
    }

    /** The car's sensors by position as "MAC id status". */
    private static List<String> sensors(String airpair) throws Exception {
        String[] rows = new String[4];
        for (Sensor sensor : Sensor.listBy("airpair", airpair)) {
            // Rows are indexed by tirePos - 1, so positions 1 to 4 fill slots 0 to 3. A position
            // with no row stays null, and one outside 1..4 throws.
            rows[sensor.tirePos - 1] = sensor.macAddr + " " + sensor.tireId + " " + sensor.status;
        }
        return Arrays.asList(rows);
    }

    private static String mac(String name) {
        return TireSensors.Sensor.named(name, false).mac();
    }

    @Test
    public void setupAfterPairingInstallsASensorPerTireRetryingWhenNoneADuplicateOrAForeignOneComes() throws Exception {
        // Z is installed on another car at position 1, so offering it later must be refused as not
        // matching.
        TireSensors.Sensor.named("Z", false).install("OTHERCAR00000001", 1, TireSensors.Sensor.FREE);
        signIn("carl@example.com");
        // A first-generation unit: pairing leaves the sensors to the setup, which starts at FR.
        steps("unit=" + AIRPAIR + ":FTR_ICU_R02.01.04", "menu=main_addCar", "choose=-1", "wait=1",
                "type=carName:Van", "menu=tag_save", "wait=1", "unit=off", "choose=-1", "wait=20");
        // No sensor was offered within the 20 s, so the setup reports none found.
        assertShows(R.string.msg_extraSensorNotFound);
        steps("choose=-1", "sensor=A", "wait=1", "choose=-1", "sensor=A");
        // A is already installed at FR, so offering it again is a duplicate.
        assertShows(R.string.title_duplicateSensor);
        steps("choose=-1", "sensor=Z", "wait=1");
        assertShows(R.string.msg_notMatchedSensor);
        steps("choose=-1", "sensor=B", "wait=1", "choose=-1", "sensor=C", "wait=1", "choose=-1", "sensor=D", "wait=1", "choose=-1");
        // Each sensor's id equals its position and its status is 1; the refused sensors left no
        // row.
        assertEquals(Arrays.asList(mac("A") + " 1 1", mac("B") + " 2 1", mac("C") + " 3 1", mac("D") + " 4 1"), sensors(AIRPAIR));
        TireSensors.Sensor d = TireSensors.Sensor.named("D", false);
        // The sensor itself now holds the car's airpair and its id.
        assertEquals(AIRPAIR + " 4", d.airpair + " " + d.id);
        steps("reading=4:230:25:30", "wait=1");
        // A reading of tire 4 appears under FL.
        assertEquals("230", ((TextView) host.activity().findViewById(R.id.pressureTireFL)).getText().toString());
    }

    @Test
    public void replacingDisablesTheSensorThenInstallsANewOneNotOneOfTheCars() throws Exception {
        String airpair = carOpen();
        // Index 2 is position 3, the RL tire.
        String rl = sensors(airpair).get(2);
        steps("popup=sensor_replace", "choose=-1", "press=tireRL", "choose=-1");
        // The row stays; only the last character, the status, turns from 1 to 0.
        assertEquals(rl.substring(0, rl.length() - 1) + "0", sensors(airpair).get(2));
        // sensor=2 offers one of the car's own sensors.
        steps("popup=sensor_replace", "choose=-1", "press=tireRL", "choose=-1", "sensor=2");
        assertShows(R.string.title_duplicateSensor);
        // The new one takes the lowest id free among the car's (modulo 4), plus 4.
        steps("choose=-1", "sensor=N", "wait=1", "choose=-1");
        // Ids 1, 2 and 4 are still active and take residues 1, 2 and 0, so residue 3 is the lowest
        // free and the new id is 3 + 4 = 7.
        assertEquals(mac("N") + " 7 1", sensors(airpair).get(2));
        assertEquals(airpair + " 7", TireSensors.Sensor.named("N", false).airpair + " " + TireSensors.Sensor.named("N", false).id);
    }

    @Test
    public void rotationMovesEachSensorToTheTireItIsNowOn() throws Exception {
        String airpair = carOpen();
        List<String> before = sensors(airpair);
        // Sensors are offered in the order of the tires they are now on; the second 3 is refused
        // as already taken.
        steps("popup=sensor_rotate", "choose=-1", "sensor=3", "choose=-1", "sensor=3");
        assertShows(R.string.title_duplicateSensor);
        steps("choose=-1", "sensor=4", "choose=-1", "sensor=1", "choose=-1", "sensor=2");
        assertShows(R.string.title_successTireRotation);
        steps("choose=-1");
        // Position 1 now holds what was at 3, position 2 what was at 4, and so on; each row moves
        // whole, with its id and MAC together.
        assertEquals(Arrays.asList(before.get(2), before.get(3), before.get(0), before.get(1)), sensors(airpair));
    }

    @Test
    public void signalPlusIsToggledOnTheHeldTiresSensor() throws Exception {
        String airpair = carOpen("popup=sensor_foboSignalPlus", "choose=-1", "press=tireFR", "choose=-1", "sensor=2");
        assertShows(R.string.title_duplicateSensor);
        steps("choose=-1", "sensor=1", "wait=1");
        assertShows(R.string.title_successEnableFoboSignalPlus);
        steps("choose=-1");
        // Mode 2 is stored on the FR sensor row once signal plus is on.
        assertEquals(2, (int) Sensor.listBy(false, false, "airpair", airpair, "tirePos", 1).get(0).mode);
        // The preference key for FR, position 1, ends with 0.
        assertTrue(Application.getPreferences().getBoolean(airpair + "0FOBOSIGNALPLUS", false));
        assertEquals(View.VISIBLE, host.activity().findViewById(R.id.foboSignalPlusTireFR).getVisibility());
    }

    /**
     * An armed mode ends 10 s (of the wall clock) on, and one armed over another leaves no timer of
     * that one to end a later flow; holding a tire without an active sensor does not keep it armed.
     */
    @Test
    public void armedModeTimesOutOnceAndOnlyItself() throws Exception {
        carOpen("popup=sensor_replace", "choose=-1", "popup=sensor_foboSignalPlus", "choose=-1");
        // This wait goes past the 10 s of the signal plus mode armed over replace.
        Thread.sleep(10500);
        steps("popup=sensor_rotate", "choose=-1");
        Thread.sleep(10500);
        // The rotation armed before the second wait still runs to its end.
        steps("sensor=3", "choose=-1", "sensor=4", "choose=-1", "sensor=1", "choose=-1", "sensor=2");
        assertShows(R.string.title_successTireRotation);
        steps("choose=-1", "popup=sensor_replace", "choose=-1", "press=tireRL", "choose=-1",
                "popup=sensor_foboSignalPlus", "choose=-1", "press=tireRL");
        Thread.sleep(10500);
        steps("reading=1:240:25:31");
        // After the wait the screen shows readings again: tire 1's pressure under FR.
        assertEquals("240", ((TextView) host.activity().findViewById(R.id.pressureTireFR)).getText().toString());
    }
}
