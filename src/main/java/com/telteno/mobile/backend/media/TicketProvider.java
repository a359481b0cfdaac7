/*
 * Gets a login ticket for the device key given at construction. It uses a password login when
 * asked to or when no OAuth token exists, and an OAuth login otherwise. The request runs through
 * the base handler's execute. onRequestDone then reports a failed password login that carries
 * error info straight to the listener, copies the user id from a successful password login into
 * the stored context, and leaves the rest to the base handler.
 */
package com.telteno.mobile.backend.media;

import com.telteno.mobile.backend.request.BackendRequest;
import com.telteno.mobile.backend.request.BaseTicketHandler;
import com.telteno.mobile.backend.request.RequestArgs;
import com.telteno.mobile.backend.request.RequestCallbacks;
import com.telteno.mobile.backend.request.RequestExecutor;
import com.telteno.mobile.sync.util.Logger;

import junit.framework.Assert;

public final class TicketProvider extends BaseTicketHandler {
    private String key;

    private TicketContext context;

    public TicketProvider(String deviceId) {
        Assert.assertNotNull(deviceId);
        key = deviceId;
    }

    @Override
    public final void requestTicket(RequestArgs args, RequestCallbacks callbacks,
            RequestExecutor executor) {
        BackendRequest request;
        Assert.assertNotNull(args);
        Assert.assertNotNull(callbacks);
        Assert.assertNotNull(executor);
        // args must be a TicketContext; any other RequestArgs throws ClassCastException here.
        TicketContext ctx = (TicketContext)args;

        if (ctx.usePasswordLogin() || !ctx.hasOAuthToken()) {
            request = new LoginCommand(key);
        } else {
            request = new OAuthLoginCommand(key);
        }
        // Kept so onRequestDone can store the user id once the login succeeds.
        context = (TicketContext)args;
        execute(request, args, callbacks, executor);
    }

    @Override
    public final void onRequestDone(BackendRequest request) {
        // Returns before super.onRequestDone, so the base handler never sees this failure;
        // currentRequest is cleared here instead.
        if (!request.isSuccessful() && currentRequest instanceof LoginCommand &&
            ((LoginCommand)currentRequest).getUser() != null) {
            BackendErrorInfo errorInfo = ((LoginCommand)currentRequest).getUser();
            listener.onTicketFailed(new BackendException(errorInfo), currentRequest.getResponseCode());
            currentRequest = null;
            return;
        }
        if (request instanceof LoginCommand && request.isSuccessful()) {
            if (context == null) {
                Logger.warn("FsioTicketProvider", "context null");
            } else {
                String userId = ((AuthToken)currentRequest.getResult()).getUserUuid();
                context.setUserUuid(userId);
            }
        }
        super.onRequestDone(request);
    }
}
