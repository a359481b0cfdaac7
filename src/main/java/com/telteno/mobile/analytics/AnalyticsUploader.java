/*
 * Posts one JSON payload to the URL held in AnalyticsWrapper.usageConfigKey on whichever thread
 * runs it, logging the response code or the failure instead of throwing. The payload is fixed at
 * construction, but the URL field is read only when run executes, so a change to it before then
 * changes where the request goes.
 */
package com.telteno.mobile.analytics;

import com.telteno.mobile.sync.util.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

final class AnalyticsUploader implements Runnable {
    final JSONObject payload;

    AnalyticsUploader(JSONObject payload)
    {
        this.payload = payload;
    }

    @Override
    public final void run()
    {
        HttpURLConnection connection = null;

        try
        {
            // The bytes are encoded first so that their exact count can be given to
            // setFixedLengthStreamingMode, which streams the body without buffering it and expects
            // exactly that many bytes to be written.
            byte[] postData = payload.toString().getBytes("UTF-8");

            URL jsonURL = new URL(AnalyticsWrapper.usageConfigKey);
            connection = (HttpURLConnection) jsonURL.openConnection();
            try
            {
                connection.setReadTimeout(10000);
                connection.setConnectTimeout(15000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(postData.length);
                connection.setRequestProperty("Content-Type", "application/json");
                OutputStream outputStream = connection.getOutputStream();
                try
                {
                    outputStream.write(postData);
                    // getResponseCode completes the request and reads the status, and any I/O
                    // error it raises goes to the IOException handler below.
                    Logger.info("AnalyticsWrapper", "FS Stats analytics request sent. Response code: " + connection.getResponseCode());                    
                }
                finally
                {
                    outputStream.close();
                }
            }
            finally
            {
                // Runs once the stream is closed, whether or not the write succeeded, so the
                // connection is released on every path after it opens.
                connection.disconnect();
            }
        }
        catch (MalformedURLException e)
        {
            Logger.info("AnalyticsWrapper", "Invalid FS Stats analytics URL: " + AnalyticsWrapper.usageConfigKey);
        }
        catch (IOException e)
        {
            Logger.info("AnalyticsWrapper", "F-Secure Stats analytics failed: " + e.getLocalizedMessage());
        }
    }
}
