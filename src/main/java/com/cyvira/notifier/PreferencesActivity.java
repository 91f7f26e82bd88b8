/*
 * Shows the settings screen built from the preferences XML resource, which AppTest expects to hold
 * the events URL key.
 */
package com.cyvira.notifier;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Shows the settings: the events server's address.
 */
public class PreferencesActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
