package com.teldavik.rw.optimizer;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

/**
 * The user's settings: how Wi-Fi is refreshed and the call-quality check. The tutorial entry
 * returns to MainActivity, which shows the tutorial for an ACTION_TUTORIAL result.
 */
public class SettingsActivity extends PreferenceActivity {
    private static final String KEY_TUTORIAL = "tutorial";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);

        findPreference(KEY_TUTORIAL).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                setResult(RESULT_OK, new Intent(MainActivity.ACTION_TUTORIAL));
                finish();
                return true;
            }
        });
    }
}
