package com.telteno.mobile.sync.notification2;

import android.content.SharedPreferences;

import com.telteno.mobile.sync.util.ContactSyncObserver;
import com.telteno.mobile.sync.util.SyncSettings;

/**
 * Class for user's preferred UEB notification types.
 */
public abstract class NotificationPreference extends ContactSyncObserver {

    /**
     * The same key is read back in readPreferences, so both must stay equal.
     */
    public NotificationPreference() {
        super("ueb.notification");
    }

    /**
     * Get the user's notification preferences from SharedPrefences.
     *
     * @return The user's notification preferences.
     */
    public final String getNotification() {
        // Registers this observer before the stored value is read.
        super.register();
        return SyncSettings.getUebNotification();
    }
    
    @Override
    protected final void onPreferencesLoaded(final SharedPreferences sharedPrefs) {
        // A missing key is passed on as an empty string, never null.
        setNotification(sharedPrefs.getString("ueb.notification", ""));
    }

    public abstract void setNotification(String value);

}
