package com.norrarix.tire;

import android.preference.PreferenceManager;

import com.norrarix.tire.activities.Login;

import org.junit.After;
import org.junit.Test;

import java.time.ZoneOffset;
import java.util.Calendar;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;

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
        int offset = ((hour * 60 - utcMinutes) % 1440 + 1440 + 720) % 1440 - 720;
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds(offset * 60)));
        if (host.current == null) {
            host.launch(Login.class, null);
        } else {
            host.current.pause().stop().restart().resume();
        }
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
}
