/*
 * Shows the alarm preference screen, built entirely from the alarm_settings XML resource by the
 * framework's PreferenceActivity.
 */
package com.ixdalio.radiocent.view;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.ixdalio.radiocent.R;

public class AlarmSettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.layout.alarm_settings);
    }
}
