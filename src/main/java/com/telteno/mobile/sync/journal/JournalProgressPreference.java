package com.telteno.mobile.sync.journal;

import android.content.SharedPreferences;

import com.telteno.mobile.sync.util.ContactSyncObserver;
import com.telteno.mobile.sync.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Observer class that listens to preference updates for journal updating
 * progress and passes the current progress to its subclass.
 */
public abstract class JournalProgressPreference extends ContactSyncObserver
{
    private static final String TAG = JournalProgressPreference.class.getSimpleName();

    /**
     * Start listening to the journal progress preference.
     */
    public JournalProgressPreference()
    {
        super("journal.progress");
    }
    
    @Override
    protected final void onPreferencesLoaded(SharedPreferences prefs)
    {
        JSONObject progressJson;
        try
        {
            // A missing preference reads as an empty string, which fails to parse. Like malformed
            // JSON, or a JSONException from handleProgress, it is only logged.
            progressJson = new JSONObject(prefs.getString(preferenceKey, ""));
            handleProgress(progressJson);
        }
        catch (JSONException e)
        {
            Logger.debug(TAG, "Journal progress failed.");
            return;
        }
    }
    
    /**
     * Interface method for updating progress to the listener.
     */
    public abstract void handleProgress(JSONObject progressJson);

}
