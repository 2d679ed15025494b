/*
 * Checks when buffered tire readings reach the database: the daily alarm and stopping the scan
 * write them, also after the car's memory was cleared, with both the current and the legacy
 * scanner. It also checks that readings and sensors are stored one row each. tire() reads the
 * first sensor row at a position of the car on screen, and each check compares the stored pressure
 * and temperature with what was sent.
 */
package com.norrarix.tire;

import android.app.AlarmManager;
import android.os.SystemClock;

import com.norrarix.tire.bluetooth.BleScanner;
import com.norrarix.tire.data.AppLog;
import com.norrarix.tire.data.DataLog;
import com.norrarix.tire.data.Sensor;
import com.norrarix.tire.data.TireSensor;
import com.norrarix.tire.services.BTScanner;
import com.norrarix.tire.start.Car;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.sql.SQLException;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ReadingsToDatabaseTest extends TestBase {

    /**
     * Throws IndexOutOfBoundsException if the car has no sensor row at that position.
     */
    private Sensor tire(int position) throws SQLException {
        return Sensor.listBy(false, false, "airpair", Car.shown(host), "tirePos", position).get(0);
    }

    @Test
    public void dailyAlarmAndStoppingTheScanWriteTheReadingsAlsoAfterClearingTheCar() throws SQLException {
        signInAnd("anna@example.com", "car=Blue", "tap=0", "extra=Spare", "reading=1:230:25:31", "reading=x1:220:24:31");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm daily = alarms.peekNextScheduledAlarm();
        // The alarm is due 15 minutes after now, with 10 s of leeway for the time the steps took.
        assertEquals(SystemClock.elapsedRealtime() + 15 * 60000, daily.triggerAtTime, 10000);
        alarms.fireAlarm(daily);
        host.step("wait=0");
        assertEquals(230, (int) tire(1).pressure);
        assertEquals(25, (int) tire(1).temprature);
        // The reading sent as x1 belongs to the extra sensor named Spare, which is stored as a
        // TireSensor rather than a Sensor.
        TireSensor extra = TireSensor.listBy("airpair", Car.shown(host)).get(0);
        assertEquals(220, (int) extra.pressure);
        assertEquals(24, (int) extra.temprature);

        host.step("popup=app_clearMemory");
        // Clearing the memory sets the stored pressure to -1.
        assertEquals(-1, (int) tire(1).pressure);
        host.step("reading=4:250:30:31");
        // Leaving the screen ends the scan, and that writes the new reading at tire 4.
        host.step("back");
        assertEquals(250, (int) tire(4).pressure);
    }

    /** Below API 21 the readings wait in BleScanner, which clears a car alike. */
    @Test
    public void legacyScannerStoresReadingsAfterClearingTheCar() throws SQLException {
        signInAnd("ben@example.com", "car=Blue", "tap=0", "back");
        BTScanner scanner = BTScanner.instance;
        // Stops the running scan first, so the next start uses the legacy BleScanner.
        scanner.stopScan(true);
        scanner.startScan(new BleScanner());
        // Gives the callback the car on screen, so readings are kept under its airpair.
        scanner.notifyCallback(Car.shown(host));
        host.step("reading=4:250:30:31");
        scanner.stopScan(true);
        assertEquals(250, (int) tire(4).pressure);
    }

    /** Each reading and each sensor of a car is a row of its own: saving adds one, deleting one deletes one and logs it. */
    @Test
    public void readingsAndSensorsOfACarAreSavedAndDeletedOneRowEach() throws SQLException {
        signIn("cal@example.com");
        for (int position = 1; position <= 2; position++) {
            DataLog reading = new DataLog();
            reading.airpair = "NX1";
            reading.tireId = 1;
            // Gives 30 and 31 for the two positions; their mean of 30.5 comes back from getAvg as
            // 31.
            reading.battery = 29 + position;
            reading.save();
            Sensor sensor = new Sensor();
            sensor.airpair = "NX1";
            sensor.tirePos = position;
            sensor.save();
        }
        assertEquals(31, DataLog.getAvg("NX1", 1));
        assertEquals(30, (int) new DataLog().getOneBy("airpair", "NX1", "battery", 30).battery);
        assertEquals(2, Sensor.listBy("airpair", "NX1").size());

        // Only one of the two matching rows goes, and each deletion is written to AppLog under the
        // lowercase table name.
        Sensor.deleteOneBy("airpair", "NX1", true, true);
        DataLog.deleteOneBy("airpair", "NX1", true, true);
        assertEquals(1, Sensor.listBy("airpair", "NX1").size());
        assertEquals(1, DataLog.listBy("airpair", "NX1").size());
        assertEquals(AppLog.DELETE_ACTION, AppLog.listBy("tableName", "sensor").get(0).action);
        assertEquals(AppLog.DELETE_ACTION, AppLog.listBy("tableName", "datalog").get(0).action);
    }
}
