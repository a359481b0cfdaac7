package com.telteno.mobile.sync.util;

import android.content.SharedPreferences;

/**
 * Watches one key of the settings and hands the settings to the subclass each time that key
 * changes, between register() and unregister().
 */
public abstract class ContactSyncObserver implements SharedPreferences.OnSharedPreferenceChangeListener {
	protected final String preferenceKey;

	public ContactSyncObserver(String key) {
		preferenceKey = key;
	}

	public void register() {
		SyncSettings.getPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	public void unregister() {
		SyncSettings.getPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public final void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
		if (preferenceKey.equals(key)) {
			onPreferencesLoaded(preferences);
		}
	}

	/**
	 * Called with the settings after the watched key changed.
	 */
	protected abstract void onPreferencesLoaded(SharedPreferences preferences);
}
