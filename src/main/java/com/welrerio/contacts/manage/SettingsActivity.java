package com.welrerio.contacts.manage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.welrerio.contacts_plus.R;

/**
 * The contacts settings (the need-sync alert), kept in the default preferences that
 * contacts.store.Settings reads.
 */
public class SettingsActivity extends PreferenceActivity {

    public static void showSettingActivity(Activity activity) {
        activity.startActivity(new Intent(activity, SettingsActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.contact_settings);
    }
}
