package com.norrarix.tire;

import android.app.Activity;

import com.norrarix.tire.activities.BaseActivity;
import com.norrarix.tire.bluetooth.BleScanner;
import com.norrarix.tire.bluetooth.TireScanCallback;
import com.norrarix.tire.activities.Main;
import com.norrarix.tire.data.User;
import com.norrarix.tire.internet.WebAsyncTask;
import com.norrarix.tire.services.AlarmMng;
import com.norrarix.tire.services.BTScanner;
import com.norrarix.tire.services.FoboService;
import com.norrarix.tire.services.WearService;
import com.norrarix.tire.start.Host;
import com.norrarix.tire.start.Start;
import com.norrarix.tire.stubs.CloudServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

/**
 * Each test class runs in a JVM of its own (surefire reuseForks=false) against its own cloud
 * stand-in on a free port; each test starts as a fresh install.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TestBase {
    protected static CloudServer server;
    protected Host host;

    @BeforeClass
    public static void startServer() throws Exception {
        server = CloudServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void startHost() {
        resetStatics();
        host = new Host();
        Start.setServer(host.app, "http://localhost:" + server.getPort() + "/");
    }

    /** The app keeps state in statics, which outlive a test inside one JVM: start each test clean. */
    private static void resetStatics() {
        User.setCurrentUser(null);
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
    }

    /** Starts the app, signs in with the e-mail and agrees to the terms: Main is in front. */
    protected Activity signIn(String email) {
        host.launch(Main.class, null);
        host.follow();
        host.step("login=" + email);
        host.follow();
        host.step("agree");
        return host.activity();
    }

    /** Signs in, closes the update notice, then plays the steps (e.g. car=NAME, see Car). */
    protected void signInAnd(String email, String... steps) {
        signIn(email);
        host.choose(-2);
        for (String step : steps) {
            host.step(step);
        }
    }
}
