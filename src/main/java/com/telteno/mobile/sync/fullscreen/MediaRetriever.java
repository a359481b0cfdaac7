/*
 * Downloads one media URL into a file through the application's API client and reports the outcome
 * to a MediaRetrieveListener. start sends a FileDownloadRequest, with this object as both request
 * and progress listener, and cancel withdraws it. onRequestDone clears the request, returns the
 * state to idle, and either reports success or broadcasts a classified SyncError and passes an
 * error message on. Each instance tracks at most one outstanding request.
 */
package com.telteno.mobile.sync.fullscreen;

import com.telteno.mobile.backend.media.FileDownloadRequest;
import com.telteno.mobile.backend.request.BackendRequest;
import com.telteno.mobile.backend.request.RequestListener;
import com.telteno.mobile.error.ErrorClass;
import com.telteno.mobile.error.SyncError;
import com.telteno.mobile.sync.ErrorMessages;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.ProgressListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;

import junit.framework.Assert;

public final class MediaRetriever implements RequestListener, ProgressListener {

    private final String mediaUrl;
    private final File destination;
    private final MediaRetrieveListener listener;

    /**
     * Non-null only between start and either cancel or onRequestDone.
     */
    private FileDownloadRequest request;
    private MediaRetrieveState state;

    public MediaRetriever(MediaRetrieveListener listener, String mediaUrl, File destination) {
        this.mediaUrl = mediaUrl;
        this.destination = destination;
        this.listener = listener;
        state = MediaRetrieveState.MEDIA_RETRIEVE_STATE_IDLE;
    }

    public final void start() throws FileNotFoundException {
        // A second start while a request is outstanding fails this assertion and throws.
        Assert.assertNull(request);
        state = MediaRetrieveState.MEDIA_RETRIEVE_STATE_ACTIVE;
        request = new FileDownloadRequest(mediaUrl, destination, this);

        ((SyncApplication) SyncApplication.getAppContext()).getApiClient().sendRequest(request, this);
    }

    public final void cancel() {
        if (request != null) {
            Logger.debug("MediaRetriever", "Cancel request");
            state = MediaRetrieveState.MEDIA_RETRIEVE_STATE_CANCELED;
            ((SyncApplication) SyncApplication.getAppContext()).getApiClient().cancelRequest(request);
            // After clearing, a repeated cancel only logs, and start may be called again.
            request = null;
        } else {
            Logger.debug("MediaRetriever", "No request to cancel");
        }
    }

    public final MediaRetrieveState getState() {
        return state;
    }

    @Override
    public final void onProgress(long progress, long elapsed) {
        // Updates with zero or negative elapsed time are dropped; for example, progress 4096 with
        // elapsed 0 never reaches the listener.
        if (elapsed > 0) {
            listener.onProgress(progress, elapsed);
        }
    }

    @Override
    public final void onRequestDone(BackendRequest request) {
        Assert.assertEquals(request, this.request);
        this.request = null;

        this.state = MediaRetrieveState.MEDIA_RETRIEVE_STATE_IDLE;
        // Success is reported the same way whatever the request type.
        if (request.isSuccessful()) {
            if (request instanceof FileDownloadRequest) {
            	listener.onSuccess();
            } else {
            	listener.onSuccess();
            }

        } else {
            IOException requestIOException = request.getFailure();
            String requestIOExMsg = requestIOException.getMessage();

            if (!"Connection already shutdown".equals(requestIOExMsg)) {
                // InterruptedIOException also covers socket timeouts, so a read timeout is
                // broadcast as a lost connection rather than a transient error.
                if (requestIOException != null &&
                        (requestIOException instanceof SocketException || requestIOException instanceof InterruptedIOException)) {
                    SyncError.broadcastError(
                            ErrorClass.ERROR_CLASS_CONNECTION_LOST,
                            requestIOException
                            );
                } else {
                    SyncError.broadcastError(
                            ErrorClass.ERROR_CLASS_TRANSIENT_NETWORK_ERROR,
                            requestIOException
                            );
                }

                if (request instanceof FileDownloadRequest) {
                    // After the broadcast, the listener gets a message that ErrorMessages derives
                    // from the exception.
                    String lastMile = ErrorMessages.getErrorMessage(SyncApplication.getAppContext(), requestIOException);

                    listener.onError2(lastMile);
                } else {
                    String lastMile = ErrorMessages.getErrorMessage(SyncApplication.getAppContext(), requestIOException);

                    listener.onError2(lastMile);
                }

            } else {

                /*
                 * Workaround for Apache HttpClient bug 881 (connection already shut down).
                 */

                Logger.debug("MediaRetriever", "Connection already shutdown, Apache Http client bug 881");
                // For this failure no error is broadcast; the listener gets a fixed marker string
                // instead of a derived message.
                listener.onError2("HTTPCLIENT-881");
            }
        }
    }

    /**
     * Resets only the state; an outstanding request and its field are left as they are.
     */
    public final void reset() {
        state = MediaRetrieveState.MEDIA_RETRIEVE_STATE_IDLE;
    }
}
