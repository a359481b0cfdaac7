/*
 * Streams the HTTP response for one URL into the file at path on a background thread. After each
 * chunk it publishes the running byte count and the expected length, which onProgressUpdate passes
 * on to the listener. onPostExecute then reports success or an error named by the item. The result
 * is true only when the response is 200, the stream is read to its end without cancellation, and
 * both streams close without error.
 */
package com.telteno.mobile.sync.externalsources;

import android.os.AsyncTask;

import com.telteno.mobile.backend.media.ContentMedia;
import com.telteno.mobile.sync.util.Logger;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the item's URL, given to execute, into a local file in the background. Progress and
 * the outcome go to the listener on the main thread; a cancelled task reports nothing.
 */
public final class DownloadTask extends AsyncTask<String, Long, Boolean> {

    private static final String TAG = "DownloadTask";

    private final ContentMedia item;
    private final String path;
    private final DownloadListener listener;

    public DownloadTask(final ContentMedia item, final String path, final DownloadListener listener) {
        this.item = item;
        this.path = path;
        this.listener = listener;
    }

    @Override
    protected final Boolean doInBackground(final String... urls) {
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        boolean done = false;
        try {
            // Only the first URL given to execute is used.
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Logger.warn(TAG, "Download of " + item.name + " failed: " + connection.getResponseCode());
            } else {
                // An unknown content length falls back to the item's size.
                final long length = connection.getContentLength() >= 0 ? connection.getContentLength() : item.size;
                in = connection.getInputStream();
                out = new FileOutputStream(path);
                final byte[] buffer = new byte[8192];
                long bytes = 0;
                int read;
                // Cancellation is checked before each read, so a cancel stops the copy between
                // chunks; read returns -1 at the end of the stream.
                while (!isCancelled() && (read = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, read);
                    bytes += read;
                    // With an expected length of 20000, the chunks publish 8192, 16384 and then
                    // 20000, each paired with 20000.
                    publishProgress(Long.valueOf(bytes), Long.valueOf(length));
                }
                // A cancel that comes during the last read still gives false, even though the
                // whole file may have been written.
                done = !isCancelled();
            }
        } catch (IOException e) {
            Logger.warn(TAG, "Download of " + item.name + " failed", e);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                Logger.warn(TAG, "Closing the download failed", e);
                // A close that fails turns an otherwise finished download into a failure.
                done = false;
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return Boolean.valueOf(done);
    }

    @Override
    protected final void onProgressUpdate(final Long... values) {
        // values[0] is the running byte count and values[1] the expected length, in the order
        // publishProgress passes them.
        listener.onProgress(item.name, values[0].longValue(), values[1].longValue());
    }

    @Override
    protected final void onPostExecute(final Boolean done) {
        // False covers a non-200 response, an I/O error while reading, and a failed close.
        if (done.booleanValue()) {
            listener.onSuccess();
        } else {
            listener.onError(item.name);
        }
    }
}
