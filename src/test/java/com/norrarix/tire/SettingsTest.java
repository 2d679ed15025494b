/*
 * Taps the first four rows of the settings screen and checks that each flips its key in the
 * default preferences. It then picks the last alarm tone and checks that its index is stored and
 * its name is shown. Each getBoolean default is the opposite of the expected value, so a key never
 * written fails.
 */
package com.norrarix.tire;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.norrarix.tire.activities.GSettings;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SettingsTest extends TestBase {

    @Test
    public void choicesWriteTheKeysTheAppReads() {
        signIn("kim@example.com");
        host.step("menu=main_gSetting");
        assertTrue(host.activity() instanceof GSettings);
        for (int row = 0; row < 4; row++) {
            host.step("tap=" + row);
        }
        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(host.app);
        assertTrue(defaults.getBoolean("ISAUTONIGHTMODEENABLED", false));
        assertFalse(defaults.getBoolean("ISKEEPSCREENONENABLED", true));
        assertFalse(defaults.getBoolean("ISALERTATZEROPRESSURE", true));
        assertTrue(defaults.getBoolean("ISOVERLAYSERVICEENABLED", false));

        String[] tones = host.app.getResources().getStringArray(R.array.alarmToneRawFiles);
        host.step("tap=4");
        // Picks the last entry, so a stored 0, the default, cannot pass by chance.
        host.step("choose=" + (tones.length - 1));
        assertEquals(tones.length - 1, host.app.getSharedPreferences("com.norrarix.tire", 0).getInt("alarmTone", 0));
        assertTrue(host.screen().contains(tones[tones.length - 1]));
    }
}
