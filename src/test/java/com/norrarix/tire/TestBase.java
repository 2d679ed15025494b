package com.norrarix.tire;

import android.app.Activity;

import com.norrarix.tire.activities.BaseActivity;
import com.norrarix.tire.activities.Main;
import com.norrarix.tire.bluetooth.TireScanCallback;
import com.norrarix.tire.data.User;
import com.norrarix.tire.internet.WebAsyncTask;
import com.norrarix.tire.services.BTScanner;
import com.norrarix.tire.services.FoboService;
import com.norrarix.tire.services.WearService;
import com.norrarix.tire.start.Host;
import com.norrarix.tire.start.MediaBitmaps;
import com.norrarix.tire.start.Start;
import com.norrarix.tire.stubs.CloudServer;
import com.norrarix.tire.utils.Application;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;

/**
 * Each test class runs in a JVM of its own (surefire reuseForks=false) against its own cloud
 * stand-in on a free port; each test starts as a fresh install.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaBitmaps.class)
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
        Application.sensorIds = new String[0];
        // Kept by device address against the wall clock, which waits on the looper do not move.
        ReflectionHelpers.setStaticField(TireScanCallback.class, "lastSeenTimes", new HashMap<String, Long>());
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
}
