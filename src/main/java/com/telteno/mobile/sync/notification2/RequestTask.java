/*
 * Runs when the session's delay timer fires. It builds one notification request and sends it with
 * the session as listener, or stops the session if no request can be built. It writes the
 * session's pendingTimer, currentRequest and expireTime fields directly.
 */
package com.telteno.mobile.sync.notification2;

import com.telteno.mobile.backend.notification.NotificationsRequest;
import com.telteno.mobile.sync.util.Logger;

import junit.framework.Assert;

import org.json.JSONException;

final class RequestTask implements Runnable {

    final NotificationSession session;

    RequestTask(final NotificationSession session) {
        this.session = session;
    }

    @Override
    public final void run() {

        // Cleared first so that the next scheduleRequest, from onRequestDone or start(), passes
        // its assertion.
        session.pendingTimer = null;

        NotificationsRequest request;
        try {
            request = session.createRequest();
        } catch (final JSONException e) {
            Logger.error(NotificationSession.TAG, "failed to encode req: " + e);
            // An encoding failure is handled like missing user information: the session stops.
            request = null;
        }

        if (request != null) {
            Assert.assertNull(session.currentRequest);
            session.currentRequest = request;

            // set expiration time: the request's limit plus extra 5 seconds, absolute in
            // millisecs
            session.expireTime = System.currentTimeMillis() + request.getRetryLimit();
            // For example, a retry limit of 620000 ms from a 600 s keep-alive gives an expiry
            // 625000 ms after sending.
            session.expireTime += 5000;
            Logger.debug(NotificationSession.TAG, "current request will expire at: " + session.expireTime);

            // The session's onRequestDone receives the result and schedules the next request.
            session.requestManager.sendRequest(request, session);
        } else {
            Logger.debug(NotificationSession.TAG, "Unable to create request. No user information available.");
            // currentRequest is null here, so stop() only clears running.
            session.stop();
        }
    }
}
