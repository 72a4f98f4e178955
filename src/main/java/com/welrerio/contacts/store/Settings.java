package com.welrerio.contacts.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The contacts settings, kept in the default preferences that the settings screen writes.
 */
public class Settings {
	private final SharedPreferences mPrefs;

	public Settings(Context context) {
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public boolean getBoolean(String key, boolean def) {
		return mPrefs.getBoolean(key, def);
	}
}
