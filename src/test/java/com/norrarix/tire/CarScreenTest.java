/*
 * Drives the car screen's menu jobs through scripted host steps against the test server and in-car
 * units: releasing a car's unit, pushing a shared car's readings to its owner, mailing the log
 * files, and setting or resetting the car's picture. The shared-car data set is loaded once for
 * the class, and each test signs in as its own user. Assertions check the stored cars and sensors,
 * the owner a unit records, the texts shown and the intents sent out.
 */
package com.norrarix.tire;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;

import com.norrarix.tire.data.Incar;
import com.norrarix.tire.data.Sensor;
import com.norrarix.tire.data.User;
import com.norrarix.tire.start.Car;
import com.norrarix.tire.stubs.InCarUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The car screen's (TireDetailsFragment's) menu jobs besides the tire sensors' flows. */
public class CarScreenTest extends TestBase {
    /**
     * Unit id the release tests advertise and pair their new car with.
     */
    private static final String AIRPAIR = "NX7A21C9E3B4D058";

    /** anna@example.com owns "Red Van" on the cloud stand-in and shares it with bob@example.com. */
    @BeforeClass
    public static void sharedCar() throws Exception {
        carOnServer("cloud-shared-car.json");
    }

    @Test
    public void releaseLetsGoOfTheUnitAndDeletesTheCarOnceTheUnitIsFound() throws Exception {
        signIn("carl@example.com");
        // Adds a car paired with the advertising unit, then turns the unit off so the release
        // cannot reach it.
        steps("unit=" + AIRPAIR, "menu=main_addCar", "choose=-1", "wait=1", "type=carName:Van", "menu=tag_save", "wait=1",
                "unit=off", "popup=incar_release", "choose=-1", "wait=20");
        // Out of range, the release only shows its not-found message, and the unit still records
        // this user as owner.
        assertShows(R.string.msg_notFoundReleasingIncar);
        InCarUnit unit = InCarUnit.get(AIRPAIR, InCarUnit.FIRMWARE);
        assertEquals(User.getCurrentUser().secretKey, unit.owner);
        // When the unit advertises again, the release completes: the car is deleted, the unit gets
        // another owner and the app returns to Main.
        steps("unit=" + AIRPAIR, "choose=-1", "wait=1");
        assertFalse(Incar.existsWith("airpair", AIRPAIR));
        assertNotEquals(User.getCurrentUser().secretKey, unit.owner);
        assertEquals("Main", host.activity().getClass().getSimpleName());
    }

    @Test
    public void releaseLetsGoOfTheCarsUnitNotOfAnotherInRange() throws Exception {
        signIn("fred@example.com");
        steps("unit=" + AIRPAIR, "menu=main_addCar", "choose=-1", "wait=1", "type=carName:Van", "menu=tag_save", "wait=1",
                // Another unit comes in range with the car's: it advertises right after it.
                "unit=off", "unit=" + AIRPAIR, "unit=NX0THERUNIT00001", "popup=incar_release", "choose=-1", "wait=1");
        // The release has to act on the car's airpair, not on the unit that advertised last.
        assertFalse(Incar.existsWith("airpair", AIRPAIR));
        assertNotEquals(User.getCurrentUser().secretKey, InCarUnit.get(AIRPAIR, InCarUnit.FIRMWARE).owner);
    }

    @Test
    public void pushSendsTheSharedCarsReadingsToItsOwnerAtMostOnceIn300s() throws Exception {
        // A user the car is shared with sends one reading and pushes it.
        signInAnd("bob@example.com", "tap=0", "reading=1:230:25:31", "popup=incar_push");
        assertShows(R.string.message_request_accepted);
        steps("choose=-1", "popup=incar_push");
        String tooFast = host.app.getString(R.string.message_request_too_fast);
        // The too-fast text holds a %d count; only the part after it is compared, as the number
        // varies.
        assertTrue(host.screen().contains(tooFast.substring(tooFast.indexOf("%d") + 2)));
        steps("choose=-1", "install=anna");
        signIn("anna@example.com");
        // 3100 matches the battery field 31 of the pushed reading, now seen from the owner's side
        // for tire 1.
        assertEquals(3100, (int) Sensor.listBy(false, false, "airpair", "NRXDEMOCAR000002", "tirePos", 1).get(0).btrReadLevel);
    }

    @Test
    public void sendLogMailsTheCsvFilesThroughTheFileProvider() throws Exception {
        signInAnd("dora@example.com", "car=Blue", "tap=0", "extra=Spare", "reading=1:230:25:31", "reading=x1:220:24:31", "popup=app_sendLog");
        // The first intent sent out of the app wraps the mail intent in EXTRA_INTENT, as a chooser
        // does.
        Intent mail = host.outside.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Files go out as content URIs of the app's FileProvider, the authority ImageCropper also
        // uses.
        assertEquals("content://com.norrarix.tire/files/log.csv", files.get(0).toString());
        ArrayList<String> names = new ArrayList<>();
        for (Uri file : files) {
            names.add(file.getLastPathSegment());
        }
        assertEquals(Arrays.asList("log.csv", "detailedLog.csv", "errorLog.csv", "battery.csv", "pressure.csv"), names);
        // Reading the log back through the content resolver shows the provider really serves it.
        try (InputStream log = host.app.getContentResolver().openInputStream(files.get(0))) {
            String csv = new String(log.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(csv.contains("dora@example.com," + Car.shown(host) + ",2,1,"));
            // The extra sensor's pressure and temperature (the average it keeps, in °C).
            assertTrue(csv, csv.contains(",220,24,"));
        }
    }

    /**
     * Native graphics so bitmaps hold real pixels for the size and colour checks.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void holdingThePictureTakesAPhotoForItOrRestoresTheDefault() throws Exception {
        signInAnd("eve@example.com", "car=Blue", "tap=0", "press=vehicleImage", "choose=0", "photo");
        // The crop button's first layer, kept to check after the click that its darkening filter
        // is gone.
        Drawable crop = ((LayerDrawable) host.activity().findViewById(R.id.crop_button).getBackground()).getDrawable(0);
        steps("click=crop_button");
        assertNull(((InsetDrawable) crop).getDrawable().getColorFilter()); // released, no longer darkened
        Bitmap shown = ((BitmapDrawable) host.activity().findViewById(R.id.vehicleImage).getBackground()).getBitmap();
        // The camera's blue picture, cropped to the 90:140 photo box.
        assertEquals(90f / 140, (float) shown.getWidth() / shown.getHeight(), 0.01);
        assertTrue(Color.blue(shown.getPixel(2, 2)) > 120 && Color.red(shown.getPixel(2, 2)) < 80);
        steps("press=vehicleImage", "choose=2");
        // Choice 2 puts back the default bg_car drawable.
        assertEquals(R.drawable.bg_car, shadowOf(host.activity().findViewById(R.id.vehicleImage).getBackground()).getCreatedFromResId());
    }
}
