package com.solrenex.solrenex;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The "notifications" switch, kept in the default shared preferences that NoticeReceiver reads.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_general);
    }
}
