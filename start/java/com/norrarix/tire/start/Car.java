/*
 * Builds a signed-in user's car and its sensors straight into the app's database, in the shape the
 * app's own flows save them, and drives the simulated sensors and in-car unit behind them. add()
 * stores a car and its four tire sensors and returns its airpair. addExtra() adds loose sensors,
 * reading() makes a tire report a value, and near() makes a sensor advertise. Each storing call
 * pokes FoboService, if it is running, so it picks up the new rows. shown() decides which car the
 * other steps act on.
 */
package com.norrarix.tire.start;

import com.norrarix.tire.data.Incar;
import com.norrarix.tire.data.Sensor;
import com.norrarix.tire.data.TireSensor;
import com.norrarix.tire.data.User;
import com.norrarix.tire.services.FoboService;
import com.norrarix.tire.stubs.TireSensors;
import com.norrarix.tire.utils.Application;
import com.norrarix.tire.utils.DeviceUtils;

import java.sql.SQLException;
import java.util.List;

/**
 * A car of the signed-in user, stored through the app's own data code as pairing, tire setup and
 * the add-sensor flow store it (those flows and their devices belong elsewhere), and the readings
 * that its sensors send through the sensor stand-in.
 */
public class Car {

    /**
     * Stores the car (as IncarSettings' save after pairing: ownership 1, pressures 240/210/280 kPa)
     * with its four tire sensors (as TireDetailsFragment's setup saves them: ids 1-4, active, the
     * sensors' firmware; the sensor stand-ins serve the car with those ids), in
     * the state the settings sync leaves (the unit holds the pressures, so its frames carry
     * readings instead of asking for the sync). Opening the car then marks its tires known, and
     * the scan takes its readings. Returns its airpair.
     */
    public static String add(String name) throws SQLException {
        // Counts every stored car, of any user, so numbers never repeat within one database. With
        // two cars stored, the third gets an airpair ending in 00003 and MAC 0C:F0:03:00:00:00;
        // the MAC byte is hex, so the twelfth car gets 0C.
        int n = Incar.listAll().size() + 1;
        Incar car = new Incar();
        car.name = name;
        car.airpair = String.format("NORRARIXCAR%05d", n);
        car.macAddr = String.format("0C:F0:%02X:00:00:00", n);
        car.email = User.getCurrentUser().email;
        car.mode = 0;
        car.ftRec = car.rtRec = 240;
        car.ftMin = car.rtMin = 210;
        car.ftMax = car.rtMax = 280;
        car.picName = car.airpair;
        car.fwVersion = "FOBO-UNIT01.0016";
        car.connectedOn = car.createdOn = String.valueOf(DeviceUtils.TimeUtils.getUnixTime());
        // Must come before the loop: the loop only updates sensor rows already stored under this
        // airpair and creates none itself.
        car.createAndNotify(true);
        for (Sensor sensor : Sensor.listBy(true, true, "airpair", car.airpair)) {
            // Ties each sensor's id to its position 1-4; reading() sends this id for both the
            // unit's and the sensor's frame.
            sensor.tireId = sensor.tirePos;
            // Last byte is the position, so car 1's position-3 sensor gets 0C:F0:01:00:00:03, the
            // MAC reading() and near() look the device up by.
            sensor.macAddr = String.format("0C:F0:%02X:00:00:%02X", n, sensor.tirePos);
            sensor.status = 1;
            sensor.mode = 0;
            sensor.fwVersion = TireSensors.Sensor.FIRMWARE;
            sensor.hwVersion = TireSensors.Sensor.HARDWARE;
            TireSensors.Sensor.at(sensor.macAddr, false).install(car.airpair, sensor.tirePos, TireSensors.Sensor.FREE);
            sensor.createdOn = car.createdOn;
            sensor.updateAndNotify(true);
        }
        // As SettingsSyncGattCallback leaves it.
        Application.getPreferencesEditor().putBoolean(car.airpair + "PSETTING", false).commit();
        // Skipped when the service is not running.
        if (FoboService.instance != null) {
            FoboService.instance.refreshData();
        }
        return car.airpair;
    }

    /**
     * Stores an extra sensor of the car (as SensorListFragment saves an installed one: 200-250
     * kPa), the sensor stand-in of that name installed for it.
     */
    public static void addExtra(String airpair, String name) throws SQLException {
        TireSensor sensor = new TireSensor();
        sensor.tireName = name;
        sensor.tMin = 200L;
        sensor.tRec = 220L;
        sensor.tMax = 250L;
        sensor.airpair = airpair;
        // Position and id are the count of this car's extra sensors plus one. With two stored, the
        // new one is 3 and is addressed as "x3" in reading().
        sensor.tirePos = sensor.tireId = TireSensor.listBy("airpair", airpair).size() + 1;
        // The device gets the user's secret key; its pairing id and MAC are copied into the row so
        // later reads find it by MAC.
        TireSensors.Sensor device = TireSensors.Sensor.named(name, true).install(TireSensors.Sensor.FREE, sensor.tireId, User.getCurrentUser().secretKey);
        sensor.tireAirpair = device.pairingId();
        sensor.macAddr = device.mac();
        // The reading taken while it was installed.
        sensor.pressure = 220;
        sensor.temprature = 20;
        sensor.btrReadLevel = 3000;
        sensor.btrReadOn = sensor.createdOn = DeviceUtils.TimeUtils.getUnixTime();
        sensor.status = 1;
        sensor.createAndNotify(true);
        if (FoboService.instance != null) {
            FoboService.instance.refreshData();
        }
    }

    /**
     * A reading of tire position 1-4 ("x1".. for extra sensor 1..): the unit relays it and the
     * tire's sensor sends it; an extra sensor sends its own.
     */
    public static void reading(String airpair, String position, int kPa, int celsius, int battery, int error) throws SQLException {
        if (position.startsWith("x")) {
            // "x2" becomes position 2; get(0) throws when the car has no extra sensor there.
            TireSensor extra = TireSensor.listBy(false, false, "airpair", airpair, "tirePos", Integer.valueOf(position.substring(1))).get(0);
            TireSensors.Sensor.at(extra.macAddr, true).send(kPa, celsius, battery, error);
            return;
        }
        Sensor sensor = Sensor.listBy(false, false, "airpair", airpair, "tirePos", Integer.valueOf(position)).get(0);
        // The unit relays the frame first, then the sensor sends the same values itself, both with
        // the stored tire id.
        TireSensors.unit(Incar.getOneBy("airpair", airpair).macAddr, airpair, sensor.tireId, kPa, celsius, battery, error);
        TireSensors.sensor(sensor.macAddr, airpair, sensor.tireId, kPa, celsius, battery, error);
    }

    /**
     * sensor=NAME (a tire sensor of that name; one of 1-4: the sensor at that position of the car
     * shown) or xsensor=NAME (an extra sensor) is held near the phone: it sends its frame.
     */
    public static void near(Host host, String name, boolean extra) throws SQLException {
        // A single digit 1-4 names the sensor at that position on the shown car, found by its
        // stored MAC. Any other text, "5" included, is taken as a device name.
        TireSensors.Sensor sensor = name.matches("[1-4]") ? TireSensors.Sensor.at(Sensor.listBy(false, false,
                "airpair", shown(host), "tirePos", Integer.valueOf(name)).get(0).macAddr, false) : TireSensors.Sensor.named(name, extra);
        sensor.near();
    }

    /** The car of the screen in front, else the user's first. */
    public static String shown(Host host) throws SQLException {
        // Screens that show one car carry its airpair as an intent extra; that wins over the
        // user's car list.
        if (host.activity() != null && host.activity().getIntent().hasExtra("airpair")) {
            return host.activity().getIntent().getStringExtra("airpair");
        }
        List<Incar> cars = Incar.listBy("email", User.getCurrentUser().email);
        // Throws when the user has no car; otherwise the first row the query returns.
        return cars.get(0).airpair;
    }
}
