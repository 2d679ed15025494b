/*
 * Loads the general settings screen from XML and rebuilds the alarm tone list at run time, so that
 * each choice is a position in the tone array.
 */
package com.norrarix.tire.sensors;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.norrarix.tire.R;
import com.norrarix.tire.utils.Application;

/**
 * The general settings screen. The switches keep their values in the default preferences. The
 * alarm tone is read as the int "alarmTone" (index into alarmToneRawFiles) from
 * Application.getPreferences(), so its list stores nothing itself and the choice is written there.
 */
public class GeneralSettingsFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.general_settings);

        String[] tones = getResources().getStringArray(R.array.alarmToneRawFiles);
        // The entry values are the positions as strings ("0", "1" and so on), so a chosen value
        // parses straight back to its index.
        String[] indexes = new String[tones.length];
        for (int i = 0; i < tones.length; i++) {
            indexes[i] = String.valueOf(i);
        }
        ListPreference alarmTone = (ListPreference) findPreference("alarmTone");
        alarmTone.setEntries(tones);
        alarmTone.setEntryValues(indexes);
        // The stored index must be below the number of tones, because setValueIndex looks it up in
        // the entry values.
        alarmTone.setValueIndex(Application.getPreferences().getInt("alarmTone", 0));
        alarmTone.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // newValue is always one of the index strings set above; returning true lets the
                // list show the new choice.
                Application.getPreferencesEditor()
                        .putInt("alarmTone", Integer.parseInt((String) newValue)).commit();
                return true;
            }
        });
    }
}
