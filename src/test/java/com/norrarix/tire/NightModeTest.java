/*
 * Checks that automatic night mode dims the sign-in screen's window before sunrise and leaves the
 * default brightness by day. It also checks that a screen already destroyed is left alone when
 * sunrise passes. startAt sets the JVM default time zone so the local hour is the one asked for,
 * then sends a location fix at the matching longitude. The zone captured at construction is put
 * back after each test.
 */
package com.norrarix.tire;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.norrarix.tire.activities.Login;

import org.junit.After;
import org.junit.Test;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Calendar;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class NightModeTest extends TestBase {
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /**
     * Starts the screen where it is HOUR o'clock now: the time zone of that offset, and a fix on the
     * equator at its longitude (sunrise about 6:00, sunset about 18:00). Gives the window's brightness.
     */
    private float startAt(int hour) {
        int utcMinutes = (int) (Calendar.getInstance().getTimeInMillis() / 60000 % 1440);
        // The offset in minutes that makes the local hour equal HOUR, folded into -720..719.
        // Example: HOUR 3 at 16:40 UTC (1000 min) gives 180 - 1000 = -820, then (-820 + 1440 +
        // 720) % 1440 - 720 = 620, so UTC+10:20, and 16:40 + 10:20 is 03:00.
        int offset = ((hour * 60 - utcMinutes) % 1440 + 1440 + 720) % 1440 - 720;
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds(offset * 60)));
        if (host.current == null) {
            host.launch(Login.class, null);
        } else {
            // A second call replays the lifecycle of the screen already shown instead of launching
            // another one, so it resumes under the new zone.
            host.current.pause().stop().restart().resume();
        }
        // The longitude is offset / 4 degrees because the sun moves one degree in four minutes.
        // For example, 620 min gives 155°, which puts solar noon near local noon.
        host.step("fix=0," + offset / 4.0);
        return host.activity().getWindow().getAttributes().screenBrightness;
    }

    @Test
    public void screenDimsAtNightAndIsRestoredByDay() {
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("ISAUTONIGHTMODEENABLED", true).commit();
        assertEquals(0.15f, startAt(3), 0);
        host.app.getSharedPreferences("com.norrarix.tire", 0).edit().remove("SUNRISETIME").commit(); // a new day
        assertEquals(-1f, startAt(12), 0);
    }

    /** Sunrise some seconds away (of the wall clock, which the sun times follow): a closed screen stays as it was. */
    @Test
    public void closedScreenNoLongerFollowsTheSun() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("ISAUTONIGHTMODEENABLED", true).commit();
        long sunrise = Instant.now().toEpochMilli() + 5000;
        host.app.getSharedPreferences("com.norrarix.tire", 0).edit().putLong("SUNRISETIME", sunrise)
                .putLong("SUNSETTIME", sunrise + 3600000).commit();
        Activity closed = host.launch(Login.class, null);
        assertEquals(0.15f, closed.getWindow().getAttributes().screenBrightness, 0);
        host.current.pause().stop().destroy();
        host.current = null;
        // Sleeps until 100 ms past the stored sunrise, so any check run after this finds it is
        // day.
        Thread.sleep(Math.max(0, sunrise - Instant.now().toEpochMilli()) + 100);
        // Runs the main looper's tasks due within the next 10 s of looper time, so any pending
        // brightness change has run before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(0.15f, closed.getWindow().getAttributes().screenBrightness, 0);
    }
}
