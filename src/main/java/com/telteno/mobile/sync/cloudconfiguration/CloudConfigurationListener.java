package com.telteno.mobile.sync.cloudconfiguration;

import org.json.JSONObject;

/**
 * Told how a cloud configuration download ended.
 */
public interface CloudConfigurationListener
{
    /**
     * @param result
     *            - How the download ended
     * @param configuration
     *            - The downloaded configuration; only with FileFound, else null
     */
    void onDownloadComplete(CloudConfigurationResult result, JSONObject configuration);
}
