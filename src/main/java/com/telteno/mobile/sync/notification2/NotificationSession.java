/*
 * Runs a repeating long-poll for backend notifications while the app is in the foreground. start()
 * schedules a RequestTask on a DelayTimer; the task builds a NotificationsRequest from the
 * per-type content states and sends it with this session as the listener. onRequestDone sorts the
 * outcome into a NotificationState, clears the in-flight request, calls the listener, adjusts
 * keepAlive and schedules the next request. The states map carries the latest state id of each
 * type from one request to the next, and only the metadata id is stored in SyncSettings.
 * currentRequest and pendingTimer must each be null before they are set again, and stop() cancels
 * both.
 */
package com.telteno.mobile.sync.notification2;

import android.os.Handler;

import com.telteno.mobile.backend.request.BackendRequest;
import com.telteno.mobile.backend.request.RequestListener;
import com.telteno.mobile.backend.login.FsioSessionWrapper;
import com.telteno.mobile.backend.notification.ContentState;
import com.telteno.mobile.backend.notification.NotificationError;
import com.telteno.mobile.backend.notification.NotificationsRequest;
import com.telteno.mobile.backend.notification.NotificationsResponse;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.util.DelayTimer;
import com.telteno.mobile.sync.util.ForegroundChecker;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.SyncSettings;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import junit.framework.Assert;

import org.apache.http.NoHttpResponseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;

/**
 * Class providing UEB requests, states and notifications.
 */
public class NotificationSession implements RequestListener {

    /**
     * Also used by RequestTask for its log lines.
     */
    static final String TAG = NotificationSession.class.getSimpleName();

    /**
     * Each type gets one ContentState in states at construction, and onRequestDone picks listener
     * callbacks by these same strings.
     */
    private static final String[] NOTIFICATION_TYPES = {
            "fsio:account",
            "fsio:file",
            "fsio:metadata",
            "sebe:trigger", 
            "fsio:device",
            "fsio:list" };

    final FsioSessionWrapper requestManager;

    /**
     * Sent to the server in seconds; it grows by a third after empty responses up to 3600 and is
     * halved, to no less than 30, after read timeouts or dropped connections.
     */
    int keepAlive = 10 * 60; // secs

    /**
     * Set by RequestTask when it sends, and cleared by onRequestDone, stop() or an expiry found in
     * start().
     */
    NotificationsRequest currentRequest;

    /**
     * RequestTask.run nulls this when it fires, so it is non-null only while a send is waiting.
     */
    DelayTimer pendingTimer;

    /**
     * A no-argument Handler binds to the constructing thread's looper, so timer tasks run on that
     * thread.
     */
    private final Handler handler = new Handler();

    /**
     * Set by RequestTask to send time plus retry limit plus 5000 ms, and zero when nothing is in
     * flight; start() compares it with the clock to find a stalled request.
     */
    long expireTime; // absolute time, millisecs

    /**
     * Maps a type string to its latest ContentState; every request sends all values, and a
     * response with a changed state id replaces the entry.
     */
    final Map states = new HashMap();

    /**
     * Stops start() from starting a second loop; only stop() clears it.
     */
    private boolean running = false;

    private final NotificationListener listener;

    /**
     * Constructor.
     *
     * @param requestManager The backend session wrapper used to send and
     *            cancel requests.
     * @param listener The notification listener.
     */
    public NotificationSession(
            final FsioSessionWrapper requestManager,
            final NotificationListener listener) {
        this.requestManager = requestManager;
        this.listener = listener;
        // The states have to be filled before the first request is built.
        initStates();
    }

    private void initStates() {
        // The metadata state id is the only one restored from settings; every other type starts
        // from an empty id.
        final String metadataStateId = SyncSettings.getMetadataStateId();
        for (final String type : NOTIFICATION_TYPES) {
            final String stateId = type.equals("fsio:metadata") && metadataStateId != null ? metadataStateId : "";

            final ContentState state = new ContentState(type, stateId);
            states.put(type, state);
        }
    }

    /**
     * Start receiving UEB notifications. Ueb requests start.
     */
    public final void start() {
        // First call: mark as running and send at once.
        if (!running) {
            Logger.debug(TAG, "startReceivingNotifications");

            running = true;
            // send first notification request immediately
            scheduleRequest(true, 0);
        } else {
            Logger.debug(TAG, "startReceivingNotifications: already running.");


            // Already running: a request in flight past its expireTime counts as stalled, while a
            // waiting timer is left alone.
            if (currentRequest != null) {
                final long currentTime = System.currentTimeMillis();
                final long diff = expireTime - currentTime;

                // For example, an expireTime 1000 ms before now gives diff -1000, so the request
                // is cancelled and resent at once.
                if (diff < 0) {
                    Logger.warn(TAG, "currentTime: " + currentTime + " is after expiration time (" + expireTime + ") by: " + diff);

                    // current request has expired. send an immediate request (new connection)
                    requestManager.cancelRequest(currentRequest);
                    // This must be cleared before scheduleRequest, which asserts that no request
                    // is in flight.
                    currentRequest = null;
                    scheduleRequest(true, 0);
                }
            }
        }
    }

    /**
     * Stop receiving UEB notifications. Ueb requests stop.
     */
    public final void stop() {

        Logger.debug(TAG, "stopReceivingNotifications");

        if (pendingTimer != null) {
            Logger.debug(TAG, "stopReceivingNotifications, canceling pending timer");
            pendingTimer.cancel();
            pendingTimer = null;
        }

        if (currentRequest != null) {
            Logger.debug(TAG, "stopReceivingNotifications, canceling request in progress");
            requestManager.cancelRequest(currentRequest);
            currentRequest = null;
            // Reset so that a later start() does not compare against an old expiry.
            expireTime = 0;
        }

        // keepAlive and states are kept, so a later start() carries on from them.
        running = false;
    }

    /**
     * Send a notification request.
     *
     * @param openNewConnection
     *            If true, a new connection is opened.
     * @param delaySeconds
     *            delay in seconds
     */
    private void scheduleRequest(final boolean openNewConnection, final int delaySeconds) {

        // Precondition: every caller clears currentRequest first.
        Assert.assertNull(currentRequest);

        // If application is not on foreground stop requesting UEB
        if (!ForegroundChecker.isAppInForeground(SyncApplication.getAppContext())) {
            Logger.debug(TAG, "Application not on foreground. Stop requesting UEB.");
            // Leaving the app ends the loop here, and a later start() is needed to resume.
            stop();
            return;
        }

        // openNewConnection only picks the log text; both cases use the same timer and task.
        if (openNewConnection) {
            // new connection
            Logger.debug(TAG, "Sending request after " + delaySeconds + " seconds using new connection.");
        } else {
            // reuse the old connection
            Logger.debug(TAG, "Sending request after " + delaySeconds + " seconds using old connection.");
        }

        // Only one timer at a time; RequestTask.run nulls the field when it fires, so the next
        // call passes this check.
        Assert.assertNull(pendingTimer);
        pendingTimer = new DelayTimer(handler, new RequestTask(this), true);
        // The delay is in seconds and becomes milliseconds here, for example 10 gives 10000.
        pendingTimer.start(delaySeconds * 1000);
    }

    /**
     * Create a notification request containing the user information and the
     * states of the different types of notification.
     *
     * @return The request, or null if user information is not available.
     */
    NotificationsRequest createRequest() throws JSONException {

        // A missing user id, ticket or device id each returns null, and RequestTask then stops the
        // session.
        final String uid = requestManager.getBackend().getClientParams().getUserUuid();
        if (uid == null) {
            Logger.error(TAG, "uid not available");
            return null;
        }

        final String ticket = requestManager.getBackend().getClientParams().getTicket();
        // An empty string counts as missing here.
        if (ticket == null || ticket.equals("")) {
            Logger.error(TAG, "ticket not available");
            return null;
        }

        final String deviceId = SyncSettings.getDeviceId();
        if (deviceId == null) {
            Logger.error(TAG, "device id not available");
            return null;
        }

        // The read timeout exceeds keep-alive by 20 s, e.g. 600 s keep-alive gives 620000 ms. The
        // server gets the keep-alive in seconds; the timeout in ms is the request's retry limit.
        final int readTimeout = (keepAlive + 20) * 1000; // keep alive plus an additional 20 secs

        Logger.verbose(TAG, "readTimeout: " + (readTimeout / 1000) + ", keepalive: " + keepAlive);
        // The states passed in hold one ContentState for each of the six types.
        final NotificationsRequest request = new NotificationsRequest(uid, deviceId, keepAlive, readTimeout, states.values());

        return request;
    }

    @Override
    public final void onRequestDone(final BackendRequest req) {

        // First sorts the outcome into a NotificationState, then acts on it in the switch below.
        NotificationResult result;
        // On success, a server error gives ERROR_MESSAGE_RECEIVED, an empty list gives
        // EMPTY_NOTIFICATION_RECEIVED, and otherwise each notification is compared with the stored
        // state.
        if (req.isSuccessful()) {
            final NotificationsRequest request = (NotificationsRequest)req;
            final NotificationsResponse response = request.getResponse();

            result = new NotificationResult();

            final NotificationError error = response.getError();
            final Collection notifications = response.getNotifications();

            if (error != null) {
                Logger.warn(NotificationSession.TAG, "error received, code: " + error.getErrorCode() + ", message: "
                        + error.getErrorMessage());

                // error in request

                result.state = NotificationState.ERROR_MESSAGE_RECEIVED;

            } else {
                if (notifications.size() > 0) {
                    final Iterator i = notifications.iterator();
                    while (i.hasNext()) {
                        final ContentState notification = (ContentState)i.next();

                        final String type = notification.getContentType();
                        final String id = notification.getStateId();

                        final ContentState currentState = (ContentState)states.get(type);
                        // A notification is new when its state id differs from the stored one, and
                        // account notifications always count as new. For example, a file state id
                        // equal to the stored one is lost unless another entry in the same
                        // response is new. NOTIFICATION_RECEIVED wins over NOTIFICATION_LOST
                        // whatever the order of the entries.
                        if (!currentState.getStateId().equals(id) || type.equals("fsio:account")) {
                            // new state, proceed with the handling
                            states.put(type, notification);
                            result.state = NotificationState.NOTIFICATION_RECEIVED;
                            // A set of type strings, so repeated types collapse into one.
                            result.notifications.add(type);
                        } else {
                            Logger.debug(TAG, "Notification lost (same StateId). Resending request.");

                            // same as before, request was lost
                            if (result.state != NotificationState.NOTIFICATION_RECEIVED) {
                                result.state = NotificationState.NOTIFICATION_LOST;
                            }
                        }
                    }
                } else {
                    // no notifications
                    result.state = NotificationState.EMPTY_NOTIFICATION_RECEIVED;
                }
            }

        } else {
            // On failure, ERROR_CONNECTION_TERMINATED is the default when the failure matches none
            // of the classes below, including when it is null.
            result = new NotificationResult();
            final int responseCode = req.getResponseCode();
            final Exception failure = req.getFailure();

            Logger.warn(TAG, "HTTP Response code:  " + responseCode + ", request failed");

            result.state = NotificationState.ERROR_CONNECTION_TERMINATED;

            // SocketTimeoutException and these HttpClient exceptions are IOException subclasses,
            // so the IOException branch has to stay after them or it would catch them all.
            if (failure instanceof ClientProtocolException) {
                result.state = NotificationState.ERROR_CANNOT_CONNECT;
            } else if (failure instanceof NoHttpResponseException) {
                result.state = NotificationState.ERROR_CANNOT_CONNECT;
                Logger.debug(TAG, "No http response");
            } else if (failure instanceof ConnectTimeoutException) {
                result.state = NotificationState.ERROR_CANNOT_CONNECT;
                Logger.debug(TAG, "Connecting timed out");
            } else if (failure instanceof SocketTimeoutException) {
                // read timeout
                result.state = NotificationState.ERROR_TIME_TO_LIVE_EXCEEDED;
            } else if (failure instanceof IOException) {
                result.state = NotificationState.ERROR_CANNOT_CONNECT;
                Logger.debug(TAG, "Request failed: " + failure.getMessage());
            } else if (failure instanceof IllegalStateException) {
                // e.g. if URI has unsupported scheme
                result.state = NotificationState.ERROR_CANNOT_CONNECT;
                Logger.debug(TAG, "Invalid scheme: " + failure.getMessage());
            }
        }

        // Cleared before dispatch so that scheduleRequest's assertion holds and start() does not
        // cancel a finished request.
        currentRequest = null;
        expireTime = 0;

        // Each state set above leads to one scheduleRequest call, so the loop goes on until
        // scheduleRequest or RequestTask stops it.
        switch (result.state) {
            case NOTIFICATION_RECEIVED:
                Logger.debug(TAG, "handleReceivedNotification");
                // File, device and list changes share one callback.
                if (result.notifications.contains("fsio:file") || result.notifications.contains("fsio:device")
                        || result.notifications.contains("fsio:list")) {
                    listener.onFilesNotified();
                }
                if (result.notifications.contains("fsio:metadata")) {
                    // The new metadata id is stored before the listener is called, so initStates
                    // starts from it next time.
                    SyncSettings.setMetadataStateId(((ContentState)states.get("fsio:metadata")).getStateId());
                    listener.onMetadataNotified();
                }
                if (result.notifications.contains("sebe:trigger")) {
                    // sebe triggers are not handled here
                }
                if (result.notifications.contains("fsio:account")) {
                    listener.onAccountNotified();
                }
                // The next request goes out at once on the reused connection.
                scheduleRequest(false, 0);
                break;

            case EMPTY_NOTIFICATION_RECEIVED:
                Logger.debug(TAG, "handleEmptyNotification");
                // reconnect this connection
                final int increaseFactor = 3;
                // For example, 600 becomes 800, then 1066, then 1421, and so on, capped at 3600.
                keepAlive = Math.min(keepAlive + (keepAlive / increaseFactor), 60 * 60);
                Logger.debug(TAG, "Response received with no notifications. Increased connection keep alive to " + keepAlive + " seconds.");

                scheduleRequest(false, 0);
                break;

            case NOTIFICATION_LOST:
                Logger.debug(TAG, "handleLostNotification");
                // reconnect this connection
                scheduleRequest(false, 0);
                break;

            case ERROR_CANNOT_CONNECT:
                Logger.debug(TAG, "handleUnableToConnectError");
                // resend after a random delay
                final long maxWait = 4 * 60;
                // A delay spread evenly from 0 to 239 seconds.
                final int nextTry = (int)(Math.random() * maxWait);
                scheduleRequest(true, nextTry);
                break;

            case ERROR_TIME_TO_LIVE_EXCEEDED:
                final int decreaseFactor = 2;
                // For example, 600 becomes 300, 150, 75, 37, and then 30 as the floor.
                keepAlive = Math.max(keepAlive / decreaseFactor, 30);
                Logger.debug(TAG, "No reponse within time to live. Decreased keep alive to " + keepAlive + " seconds");
                scheduleRequest(true, 0);
                break;

            case ERROR_MESSAGE_RECEIVED:
                Logger.warn(TAG, "handleMessageError");
                // resend in a 10 sec delay
                scheduleRequest(true, 10);
                break;

            case ERROR_CONNECTION_TERMINATED:
                // decrease the keep alive
                keepAlive = Math.max(keepAlive / 2, 30);
                Logger.debug(TAG, "Connection was abruptly closed. Decreased connection keep alive to " + keepAlive + " seconds.");
                // Same halving as a read timeout, but the retry waits 0 to 119 seconds and uses a
                // new connection.
                scheduleRequest(true, (int)(Math.random() * 120));
                break;
        }
    }

}
