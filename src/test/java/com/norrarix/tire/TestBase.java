/*
 * The base of all tests here. Each class gets its own CloudServer on a free port, and each test
 * gets a new Host whose app is pointed at that server, after resetStatics has cleared what the
 * previous test left in static fields. signIn goes from Main through Login and the terms to Main;
 * signInAnd also closes the update notice and plays more steps. carOnServer restarts the server
 * from a prepared state, and settle lets background work end after each test.
 */
package com.norrarix.tire;

import android.app.Activity;

import com.norrarix.tire.activities.BaseActivity;
import com.norrarix.tire.activities.Main;
import com.norrarix.tire.activities.TC;
import com.norrarix.tire.bluetooth.BaseScanner;
import com.norrarix.tire.bluetooth.BleScanner;
import com.norrarix.tire.bluetooth.NonPlusGattCallback;
import com.norrarix.tire.bluetooth.PlusGattCallback;
import com.norrarix.tire.bluetooth.TireScanCallback;
import com.norrarix.tire.data.User;
import com.norrarix.tire.internet.WebAsyncTask;
import com.norrarix.tire.services.AlarmMng;
import com.norrarix.tire.services.BTScanner;
import com.norrarix.tire.services.FoboService;
import com.norrarix.tire.services.WearService;
import com.norrarix.tire.start.Host;
import com.norrarix.tire.start.MediaBitmaps;
import com.norrarix.tire.start.Start;
import com.norrarix.tire.stubs.BlePeer;
import com.norrarix.tire.stubs.CloudServer;
import com.norrarix.tire.utils.Application;

import org.junit.After;
import org.junit.Assert;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

/**
 * Each test class runs in a JVM of its own (surefire reuseForks=false) against its own cloud
 * stand-in on a free port; each test starts as a fresh install.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaBitmaps.class)
public abstract class TestBase {
    /**
     * Static so one server serves every test of a class; carOnServer replaces it.
     */
    protected static CloudServer server;
    protected Host host;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system choose a free port.
        server = CloudServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void startHost() {
        // Must run before Host is built, so the new app does not see the last test's user,
        // activities or services.
        resetStatics();
        host = new Host();
        // Points the app at this class's server.
        Start.setServer(host.app, "http://localhost:" + server.getPort() + "/");
    }

    /** Restarts the cloud stand-in with a copy of a state file from src/test/resources (its accounts' cars, sensors, ...). */
    protected static void carOnServer(String stateFile) throws Exception {
        // A temporary copy keeps the resource file unchanged by what the server writes.
        File state = File.createTempFile("cloud", ".json");
        // REPLACE_EXISTING is needed because createTempFile has already made the file, and the
        // copy would fail otherwise.
        Files.copy(new File("src/test/resources/" + stateFile).toPath(), state.toPath(), StandardCopyOption.REPLACE_EXISTING);
        server.stop();
        server = CloudServer.start(0, state);
    }

    /** Lets the app's background work (a sync, say) end inside its own test. */
    @After
    public void settle() {
        host.settle();
    }

    /** The app keeps state in statics, which outlive a test inside one JVM: start each test clean. */
    private static void resetStatics() {
        User.setCurrentUser(null);
        Application.setContext(null);
        BaseActivity.currentActivity = null;
        FoboService.instance = null;
        BTScanner.instance = null;
        WearService.instance = null;
        ReflectionHelpers.setStaticField(WebAsyncTask.class, "busy", false);
        ReflectionHelpers.setStaticField(Main.class, "firstRun", true);
        BTScanner.currentCallback = BTScanner.lastCallback = null;
        ReflectionHelpers.setStaticField(AlarmMng.class, "notificationManager", null);
        // The readings the scan callbacks keep, and the alerts raised.
        for (Class<?> cls : new Class<?>[]{TireScanCallback.class, BleScanner.class, AlarmMng.class}) {
            for (Field field : cls.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && Map.class.isAssignableFrom(field.getType())) {
                    Map<?, ?> map = ReflectionHelpers.getStaticField(cls, field.getName());
                    if (map != null) {
                        map.clear();
                    }
                }
            }
        }
        Application.sensorIds = new String[0];
        // The tire setup's scan and connection state, and the device stand-ins of the last test.
        BaseScanner.clearCache();
        PlusGattCallback.plusHandled = NonPlusGattCallback.plusHandled = TireScanCallback.scanPaused = false;
        BlePeer.forgetAll();
    }

    /** The screen shows that string resource. */
    protected void assertShows(int text) {
        // The screen text is the failure message, so a failing check shows what was on screen.
        Assert.assertTrue(host.screen(), host.screen().contains(host.app.getString(text)));
    }

    /** Plays steps of the start command on the screen in front (see Host.step). */
    protected void steps(String... steps) {
        for (String step : steps) {
            host.step(step);
        }
    }

    /**
     * Starts the app, signs in with the e-mail and agrees to the terms unless the account has:
     * Main is in front, and the profile sync of its first resume has ended.
     */
    protected Activity signIn(String email) {
        host.launch(Main.class, null);
        // The first follow brings Login to the front; the second brings the screen that login
        // opens, TC or Main.
        host.follow();
        host.step("login=" + email);
        host.follow();
        // TC comes up only for an account that has not agreed yet; otherwise Main is already in
        // front.
        if (host.activity() instanceof TC) {
            host.step("agree");
        }
        // Waits for the profile sync of Main's first resume, so each test starts with it done.
        host.settle();
        return host.activity();
    }

    /** Signs in, closes the update notice, then plays the steps (e.g. car=NAME, see Car). */
    protected void signInAnd(String email, String... steps) {
        signIn(email);
        // -2 closes the update notice shown after sign-in.
        host.choose(-2);
        steps(steps);
    }
}
