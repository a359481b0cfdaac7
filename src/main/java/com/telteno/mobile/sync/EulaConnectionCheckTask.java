/*
 * Checks in the background that a URL answers with HTTP 200: doInBackground passes its parameters
 * to checkConnection, which uses only the first one as the URL. Any other status, a malformed URL
 * or an I/O error yields false.
 */
package com.telteno.mobile.sync;

import android.os.AsyncTask;

import com.telteno.mobile.sync.util.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public final class EulaConnectionCheckTask extends AsyncTask<String, Void, Boolean> {

    final EulaActivity activity;

    public EulaConnectionCheckTask(EulaActivity eulaActivity) {
        this.activity = eulaActivity;
    }

    @Override
    protected final Boolean doInBackground(String[] params) {
        return checkConnection(params);
    }

    private static Boolean checkConnection(String... params) {
        boolean result = false;
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection)
                new URL(params[0]).openConnection();
            // getResponseCode sends the request and waits for the status line; 200 is the only
            // status treated as success.
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                result = true;
            } else {
                Logger.error("EulaActivity", "isConnectionOk: error response received: " + con.getResponseCode());
            }
        } catch (MalformedURLException e) {
            Logger.error("EulaActivity", "isConnectionOk: exc1: " + e);
        } catch (IOException e) {
            Logger.warn("EulaActivity", "isConnectionOk: exc2: " + e);
        } finally {
            // The connection is released on every path, including after exceptions.
            if (con != null) {
                con.disconnect();
            }
        }
        return result;
    }
}
