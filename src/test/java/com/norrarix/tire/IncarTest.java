/*
 * Tests adding, editing and syncing a car paired with an in-car unit, and the car's photo. addCar
 * signs in a new user, optionally cuts the network, puts an InCarUnit for AIRPAIR in range and
 * saves it as "Family car"; tests then check the Incar and Sensor rows, the queued AppLog rows
 * through logged, the preferences and the unit's settings map. The sync tests poll with real
 * sleeps because the app connects to a seen unit at most once per 5 s of wall time, and the photo
 * test follows the camera, crop and upload path to the file server.
 */
package com.norrarix.tire;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrarix.tire.activities.Cropper;
import com.norrarix.tire.activities.IncarSettings;
import com.norrarix.tire.activities.SensorsTab;
import com.norrarix.tire.data.AppLog;
import com.norrarix.tire.data.Incar;
import com.norrarix.tire.data.Sensor;
import com.norrarix.tire.data.User;
import com.norrarix.tire.stubs.InCarUnit;
import com.norrarix.tire.utils.Application;
import com.norrarix.tire.utils.DeviceUtils;
import com.norrarix.tire.utils.GattUuids;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class IncarTest extends TestBase {
    /**
     * The one airpair every test pairs; its rows are found by this value.
     */
    private static final String AIRPAIR = "NX7A21C9E3B4D058";
    /** Tests share the class's cloud stand-in: each signs in as a new user. */
    private static int users;

    /** Signs in (offline when asked, so that logged changes stay queued) and adds the unit as "Family car". */
    private InCarUnit addCar(boolean offline) {
        // The pre-increment gives driver1, driver2 and so on, so no two tests share an account.
        signIn("driver" + ++users + "@example.com");
        if (offline) {
            // With no active network the changes stay logged locally instead of being sent.
            shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        }
        InCarUnit unit = new InCarUnit(AIRPAIR).inRange();
        // wait=1 lets the search find the unit before the name is typed; tag_save stores the car.
        steps("menu=main_addCar", "choose=-1", "wait=1", "type=carName:Family car", "menu=tag_save", "wait=1");
        return unit;
    }

    private String text(int id) {
        // The current text of a TextView on the current activity, found by id.
        return ((TextView) host.activity().findViewById(id)).getText().toString();
    }

    /** What the queued AppLog rows record, as "action table". */
    private static List<String> logged() throws Exception {
        List<String> logs = new ArrayList<>();
        for (AppLog log : AppLog.listAll()) {
            // Action 1 on incar, for example, gives "1 incar".
            logs.add(log.action + " " + log.tableName);
        }
        return logs;
    }

    @Test
    public void addCarPairsTheUnitAndStoresTheCarWithItsSensors() throws Exception {
        InCarUnit unit = addCar(true);
        assertTrue(host.activity() instanceof SensorsTab);
        Incar incar = Incar.getOneBy("airpair", AIRPAIR);
        assertEquals("Family car", incar.name);
        assertEquals(1, (int) incar.ownership);
        List<Sensor> sensors = Sensor.listBy("airpair", AIRPAIR);
        assertEquals(4, sensors.size());
        for (Sensor sensor : sensors) {
            // tirePos starts at 1 while sensorMacs starts at 0, so tire 1 must carry
            // sensorMacs[0].
            assertEquals(unit.sensorMacs[sensor.tirePos - 1], sensor.macAddr);
        }
        List<String> logs = logged();
        // Storing the car logs one insert for the car and one for each of its four sensors.
        assertEquals(Arrays.asList(1, 4), Arrays.asList(Collections.frequency(logs, "1 incar"), Collections.frequency(logs, "1 sensor")));
        // Pairing writes the user's secret key into the unit as its owner.
        assertEquals(User.getCurrentUser().secretKey, unit.owner);
    }

    @Test
    public void addCarWithoutUnitOrWithAStolenOneFails() {
        signIn("driver" + ++users + "@example.com");
        // With no unit in range the search gives up within 20 s and shows the not-found message.
        steps("menu=main_addCar", "choose=-1", "wait=20");
        assertTrue(host.screen().contains(host.app.getString(R.string.msg_notFoundIncar)));
        // With AIRPAIR in Application.sensorIds, the unit found is reported stolen, naming its
        // airpair.
        Application.sensorIds = new String[]{AIRPAIR};
        new InCarUnit(AIRPAIR).inRange();
        steps("choose=-1", "menu=main_addCar", "choose=-1", "wait=1");
        assertTrue(host.screen().contains(host.app.getString(R.string.msg_stolenIncar, AIRPAIR)));
    }

    @Test
    public void editCarStoresItsSettingsAndCancelRestoresThem() throws Exception {
        InCarUnit unit = addCar(true);
        // Front limits are picked in psi and rear ones in bar; temperature unit, gauge pressure,
        // off-road mode and sensitivity 2 are set too.
        steps("wait=5", "popup=incar_setting", "type=carName:Work van",
                "click=pressureUnitValue", "choose=2", "click=pressureBoxF", "pick=17,15,21", "choose=-1",
                "click=pressureUnitValue", "choose=1", "click=pressureBoxR", "pick=14,12,22", "choose=-1",
                "click=tempUnitValue", "choose=1", "click=switch_gaugePressure", "choose=-1",
                "click=switch_offRoadMode", "choose=-1", "click=sense2");
        // The unit leaves range before saving, so the save only stores and logs the car.
        unit.outOfRange();
        steps("menu=tag_save");
        Incar incar = Incar.getOneBy("airpair", AIRPAIR);
        assertEquals("Work van", incar.name);
        // Front 31.0, 32.0 and 34.0 psi are stored as 214, 221 and 234 kPa, rear 2.25, 2.35 and
        // 2.75 bar as 225, 235 and 275 kPa, and mode is 1 after the off-road switch.
        assertEquals(Arrays.asList(221, 214, 234, 235, 225, 275, 1),
                Arrays.asList(incar.ftRec, incar.ftMin, incar.ftMax, incar.rtRec, incar.rtMin, incar.rtMax, incar.mode));
        // The unit last chosen, bar, is kept as pressureUnit 1; PSETTING stays set until the unit
        // is synced, as nextSightOfTheUnitSyncsTheSettings shows.
        assertEquals(Arrays.asList(1, 1, true, 2, true), Arrays.asList(Application.getPreferences().getInt("pressureUnit", 0),
                Application.getPreferences().getInt("tempUnit", 0), Application.getPreferences().getBoolean("GAUGEPRESSURE", false),
                Application.getPreferences().getInt("SENSIVITY", 1), Application.getPreferences().getBoolean(AIRPAIR + "PSETTING", false)));
        // The edit queues an update (action 2) of the incar row.
        assertTrue(logged().contains("2 incar"));
        // Reopened, the pressures show as entered: in bar, and in psi once that unit is chosen again.
        steps("popup=incar_setting", "type=carName:Scratch");
        assertEquals("2.25 2.35 2.75", text(R.id.pressureMinR) + " " + text(R.id.pressureRecR) + " " + text(R.id.pressureMaxR));
        steps("click=pressureUnitValue", "choose=2");
        assertEquals("31.0 32.0 34.0", text(R.id.pressureMinF) + " " + text(R.id.pressureRecF) + " " + text(R.id.pressureMaxF));
        // Cancel drops the typed name and the unit change: the name and pressureUnit stay as
        // saved.
        steps("menu=tag_cancel");
        assertTrue(host.activity() instanceof SensorsTab);
        assertEquals("Work van", Incar.getOneBy("airpair", AIRPAIR).name);
        assertEquals(1, Application.getPreferences().getInt("pressureUnit", 0));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void unitsAndSensitivityStayAfterBackAndASaveAfterAnEarlierOneStores() throws Exception {
        addCar(false);
        // back leaves without tag_save, yet the chosen temperature unit, gauge pressure and
        // sensitivity are kept.
        steps("wait=5", "popup=incar_setting", "click=tempUnitValue", "choose=1", "click=switch_gaugePressure", "choose=-1",
                "click=sense2", "back");
        assertEquals(Arrays.asList(1, true, 2), Arrays.asList(Application.getPreferences().getInt("tempUnit", 0),
                Application.getPreferences().getBoolean("GAUGEPRESSURE", false), Application.getPreferences().getInt("SENSIVITY", 1)));
        // After a photo, a pause (the screen turned off, say) saves the car; the form is saved again after.
        steps("popup=incar_setting", "click=tagPhoto", "choose=1", "photo", "click=crop_button");
        // A pause and resume between the crop and the save, as when the screen goes off; the name
        // typed afterwards must still be saved.
        host.current.pause().resume();
        steps("type=carName:Work van", "menu=tag_save");
        assertEquals("Work van", Incar.getOneBy("airpair", AIRPAIR).name);
    }

    @Test
    public void photoIsNotOfferedBeforeTheNewCarsUnitIsFound() {
        signIn("driver" + ++users + "@example.com");
        // With no unit found yet, choosing the camera starts nothing and the settings screen stays
        // open.
        steps("menu=main_addCar", "click=tagPhoto", "choose=0");
        assertTrue(host.activity() instanceof IncarSettings);
    }

    @Test
    public void nextSightOfTheUnitSyncsTheSettings() throws Exception {
        // After the sync of the first sight after pairing, the unit forgets what it holds (so that
        // the next sync is seen to write it all) and a new sensitivity marks the settings for it.
        InCarUnit unit = addCar(false);
        // Lets the first sight's sync run; clearing the map afterwards shows what the next sync
        // writes.
        steps("wait=1");
        unit.settings.clear();
        steps("popup=incar_setting", "click=sense2", "menu=tag_save");
        assertTrue(Application.getPreferences().getBoolean(AIRPAIR + "PSETTING", false));
        // The app connects to a unit it sees at most once in 5 s of the wall clock.
        for (int i = 0; i < 20 && Application.getPreferences().getBoolean(AIRPAIR + "PSETTING", false); i++) {
            Thread.sleep(500);
            steps("wait=1");
        }
        assertFalse(Application.getPreferences().getBoolean(AIRPAIR + "PSETTING", true));
        // The sensor pairs go back as the pairing read them (a unit of that airpair holds them anew).
        InCarUnit fresh = new InCarUnit(AIRPAIR);
        // Ee08 and Ee09 are written back exactly as a newly built unit for this airpair holds
        // them.
        assertArrayEquals(fresh.settings.get(GattUuids.fboCharacteristicEe08), unit.settings.get(GattUuids.fboCharacteristicEe08));
        assertArrayEquals(fresh.settings.get(GattUuids.fboCharacteristicEe09), unit.settings.get(GattUuids.fboCharacteristicEe09));
        Incar incar = Incar.getOneBy("airpair", AIRPAIR);
        ByteBuffer limits = ByteBuffer.wrap(unit.settings.get(GattUuids.fboCharacteristicEe05)).order(ByteOrder.LITTLE_ENDIAN);
        // Ee05 begins with the front minimum and maximum as little-endian shorts.
        assertEquals(Arrays.asList((int) incar.ftMin, (int) incar.ftMax), Arrays.asList((int) limits.getShort(), (int) limits.getShort()));
        // Ee06 and Ee07 are written too, 12 and 8 bytes long.
        assertEquals(Arrays.asList(12, 8), Arrays.asList(unit.settings.get(GattUuids.fboCharacteristicEe06).length,
                unit.settings.get(GattUuids.fboCharacteristicEe07).length));
        String syncTime = Application.getPreferences().getString(AIRPAIR + "SYNCTIME", null);
        steps("popup=incar_setting");
        // The settings screen shows the sync time stored under the airpair.
        assertEquals(host.app.getString(R.string.text_syncTime, syncTime), text(R.id.syncTimeLabel));
    }

    @Test
    public void syncWritesNothingAndStaysPendingWhileASensorOfTheUnitIsNotStored() throws Exception {
        InCarUnit unit = addCar(false);
        steps("wait=1", "popup=incar_setting", "click=sense2", "menu=tag_save");
        unit.settings.clear();
        // With the fourth sensor's row deleted, not every sensor of the unit is stored.
        Sensor.deleteBy("macAddr", unit.sensorMacs[3]);
        // 14 polls 0.5 s apart give 7 s of wall time, past one 5 s connection gap, yet nothing is
        // written and PSETTING stays set.
        for (int i = 0; i < 14; i++) {
            Thread.sleep(500);
            steps("wait=1");
        }
        assertTrue(Application.getPreferences().getBoolean(AIRPAIR + "PSETTING", false));
        assertTrue(unit.settings.isEmpty());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photoTakenAndCroppedBecomesTheCarsPictureAndIsUploaded() throws Exception {
        addCar(false);
        steps("wait=5", "popup=incar_setting", "click=tagPhoto", "choose=0");
        // The camera is asked for through ACTION_IMAGE_CAPTURE, with EXTRA_OUTPUT a content URI
        // under the app's files.
        Intent camera = shadowOf(host.activity()).peekNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content://com.norrarix.tire/files/" + output.getLastPathSegment(), output.toString());
        // photo supplies the camera's result, which opens Cropper.
        steps("photo");
        assertTrue(host.activity() instanceof Cropper);
        steps("click=rotate_button", "click=crop_button");
        assertTrue(host.activity() instanceof IncarSettings);
        Bitmap shown = ((BitmapDrawable) ((ImageView) host.activity().findViewById(R.id.tagPhoto)).getDrawable()).getBitmap();
        Bitmap saved = BitmapFactory.decodeFile(DeviceUtils.getStorageFile(AIRPAIR).getAbsolutePath());
        // The camera's blue picture, cropped upright to the 90:140 photo box.
        assertEquals(90f / 140, (float) saved.getWidth() / saved.getHeight(), 0.01);
        // Pixel (2, 2) must still be mostly blue after the rotation and crop.
        assertTrue(Color.blue(saved.getPixel(2, 2)) > 120 && Color.red(saved.getPixel(2, 2)) < 80);
        assertEquals(saved.getWidth(), shown.getWidth());
        steps("menu=tag_save");
        // PICUPLOAD is set once the save has uploaded the picture; up to 10 s is waited.
        host.waitFor(() -> Application.getPreferences().getBoolean(AIRPAIR + "PICUPLOAD", false), 10000);
        URL download = new URL("http://localhost:" + server.getPort() + "/file/download?token="
                + URLEncoder.encode(User.getCurrentUser().token, "UTF-8") + "&name=" + AIRPAIR);
        try (InputStream in = download.openStream()) {
            // The server's copy must match the local file byte for byte.
            assertArrayEquals(Files.readAllBytes(DeviceUtils.getStorageFile(AIRPAIR).toPath()), in.readAllBytes());
        }
    }
}
