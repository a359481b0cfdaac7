package com.telteno.mobile.backend.request;

import android.os.Handler;

import com.telteno.mobile.backend.api.SessionListener;
import com.telteno.mobile.sync.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import junit.framework.Assert;

/**
 * A session represents a server connection that can send or cancel requests.
 * Opening the session makes a ticket provider create a ticket that this
 * class stores and refreshes over time.
 */
public class BackendSession implements RequestExecutor, RequestListener {
	private Handler handler;
	private ArrayList listeners;
	/**
	 * Maps each sent request to the caller's listener. The session passes itself to the request,
	 * so it can retry before forwarding.
	 */
	final Map pendingRequests;
	private PendingCallback pendingCallback;
	protected BaseTicketHandler ticketProvider;
	protected long requestCount;
	protected int idleIntervals;
	protected SessionListener loginObserver;
	protected final RequestArgs requestArgs;
	protected final RequestCallbacks dispatcher;
	protected TicketRefresher ticketRefresher;

	protected BackendSession(RequestArgs args){
		this.handler = new Handler();

		this.requestArgs = args;
		this.dispatcher = new RequestCallbacks();
		this.pendingCallback = null;
		this.pendingRequests = new HashMap();
	}

	private void notifyListeners(SessionEvent event) {
		if (listeners != null) {
			for (Iterator i = listeners.iterator(); i.hasNext();) {
				SessionEventListener listener = (SessionEventListener) i.next();
				listener.onSessionEvent(event);
			}
		}
	}

	/**
	 * Check whether the session has a ticket that has not expired.
	 * 
	 * @see #open(BaseTicketHandler, SessionListener)
	 * @return true if is possible to execute Requests
	 */
	public final boolean isSessionValid() {
		boolean result = true;
		if (!requestArgs.hasTicket()) {
			result = false;
		} else if (requestArgs.isTicketExpired()) {
			Logger.debug("BackendSession", "Ticket has expired");
			result = false;
		}
		return result;
	}
	
	/**
	 * Opens a server session using the give provider and waits for a valid
	 * login ticket to become available.
	 * 
	 * @param ticketProvider
	 *            The provider that will create a login ticket
	 * @param loginObserver
	 *            An observer to the login progress, must not be null
	 */
	public final void open(BaseTicketHandler ticketProvider, SessionListener loginObserver) {
		// Only an absent or expired ticket allows opening again.
		Assert.assertFalse("Session already open", isSessionValid());
		Assert.assertNotNull(ticketProvider);
		Assert.assertNotNull(loginObserver);

		// getState reports LOGIN only while no refresher exists, so the old refresher must be gone
		// before the new ticket arrives.
		if (ticketRefresher != null) {
			stopRefresher();
		}
		Assert.assertNull(ticketRefresher);

		// An earlier provider that is still running is cancelled before being replaced.
		if (this.ticketProvider != null) {
			if (this.ticketProvider.isRunning()) {
				Logger.debug("BackendSession", "Cancel previous ticket provider.");
				this.ticketProvider.cancel(dispatcher);
			}
			this.ticketProvider = null;
		}

		this.ticketProvider = ticketProvider;
		this.loginObserver = loginObserver;

		this.ticketProvider.start(requestArgs, dispatcher, this);
	}
	
	/**
	 * Cancels a running login process before session is opened.
	 * 
	 * <p>After cancellation, session is not open and no request is started. <code>open</code>
	 * may be called again immediately.
	 */
	public final void cancelLogin(){
		Assert.assertNotNull(ticketProvider);
		Assert.assertTrue(ticketProvider.isRunning());
		Assert.assertSame(SessionState.LOGIN, getState());

		ticketProvider.cancel(dispatcher);
		ticketProvider = null;
		loginObserver = null;
	}
	
	public final boolean isLoginInProgress() {
		return loginObserver != null;
	}

	/**
	 * Close a session: cancels the ticket provider, stops the ticket
	 * refresher, clears the ticket and resets the dispatcher.
	 */
	public final void close() {
		// Callers must finish or cancel the login and all requests before closing.
		Assert.assertNull("Closing session with ongoing login", loginObserver);
		Assert.assertEquals("Closing session with ongoing requests", 0, pendingRequests.size());

		if (ticketProvider != null && ticketProvider.isRunning()) {
			ticketProvider.cancel(dispatcher);
		}
		ticketProvider = null;

		if (ticketRefresher != null) {
			ticketRefresher.stop();
			ticketRefresher = null;
		}

		requestArgs.clearTicket();
		dispatcher.reset();
	}

	/**
	 * Send the given request.
	 * 
	 * @param request
	 *            The request to execute
	 * @param listener
	 *            The listener to inform about the request completion
	 */
	public final void send(BackendRequest request, RequestListener listener) {
		Assert.assertNotNull(request);
		Assert.assertNotNull(listener);

		requestCount++;

		// Registered before execute, since onRequestDone asserts the request is pending.
		pendingRequests.put(request, listener);
		request.execute(requestArgs, dispatcher, this);
		
		notifyListeners(SessionEvent.REQUESTS_SENT);
	}

	/**
	 * Cancel a requests being handled by this session.
	 */
	public final void cancelRequest(BackendRequest request) {
		Assert.assertNotNull(request);
		Assert.assertNotNull(this.dispatcher);

		if (!this.pendingRequests.containsKey(request)) {
			Logger.warn("BackendSession", "Cancelling nonexistent request.");
		}

		// Actually tell the request it was cancelled
		request.cancel(this.dispatcher);
		// Removed after cancelling, so a cancelled request never reaches the caller's listener.
		this.pendingRequests.remove(request);
	}

	/**
	 * Remove the ticket from this session, to force it to be recreated, and
	 * stop the ticket refresher.
	 */
	public final void invalidate() {
		Logger.debug("BackendSession", "invalidate ticket, mTicketRefresher: " + ticketRefresher + ", mLoginObserver: " + loginObserver);
		requestArgs.clearTicket();
		// Without a refresher getState returns LOGIN, so the next ticket is handled as a new
		// login.
		stopRefresher();
		requestCount = 0;
		idleIntervals = 0;
	}
	
	private void stopRefresher() {
		if (ticketRefresher != null) {
			ticketRefresher.stop();
			ticketRefresher = null;
		}
	}

	@Override
	public void onTicketReady(String ticket, int expiration) {
		boolean refresh = false;
		// expiration is in seconds from now. For example, now 1000 and expiration 3600 give an
		// expiry of 4600.
		long expirationTime = System.currentTimeMillis() / 1000 + expiration;
		Logger.verbose("BackendSession", "Ticket will expire at: " + expirationTime);
		
		requestArgs.setTicket(ticket, expirationTime);
		
		Logger.debug("BackendSession", "ticketReady, reason: " + getState().toString());
 
		
		SessionState sessionState = getState();
		// The base getState returns only REFRESH or LOGIN, so the ONEID_RELOGIN branch runs only
		// when a subclass returns it.
		if (sessionState == SessionState.LOGIN){
			if (loginObserver == null) {
				Logger.debug("BackendSession", "ticketReady, observer is null");
			}
			else{
				loginObserver.onLoginReady();
				loginObserver = null;
			}
			
			// The refresher is created only on login; in REFRESH the existing one is started
			// again.
			ticketRefresher = new TicketRefresher(this);
		}
		else if (sessionState == SessionState.ONEID_RELOGIN){
			if (loginObserver == null) {
				Logger.debug("BackendSession", "ticketReady for ONEID_RELOGIN, observer is null");
			}
			else{
				loginObserver.onLoginReady();
				loginObserver = null;
			}
		}

		if(loginObserver != null) {
			Logger.warn("BackendSession", "ticketReady, mLoginObserver: " + loginObserver);
		}
		Logger.verbose("BackendSession", "requestCount: " + requestCount + ", idleIntervals: " + idleIntervals);
		// A refresh interval with no sent requests increments idleIntervals. Busy intervals do not
		// reset it, so it counts idle intervals since the last invalidate. With a maximum of 3,
		// the first two idle intervals refresh and the third invalidates the session.
		if (requestCount == 0) {
			// No requests, update idle count
			idleIntervals++;
			if (idleIntervals < getMaxIdleIntervals())
				refresh = true;
			else
				idleIntervals = 0;
		} else
			refresh = true;

		if(refresh) {
			// Requests are counted per interval, so the count restarts with each refresh.
			requestCount = 0;
			ticketRefresher.start(expiration);
		} else {
			Logger.debug("BackendSession", "stopping the ticket refresher and closing the session");
			invalidate();
		}
	}

	@Override
	public final void onTicketFailed(IOException failure, int errorCode) {
		SessionState sessionState = getState();
		Logger.debug("BackendSession", "ticketFailed " + errorCode + ", reason: " + sessionState.toString());

		if (sessionState == SessionState.LOGIN || sessionState == SessionState.ONEID_RELOGIN){
			if (loginObserver != null) {
				loginObserver.onLoginFailed(failure, errorCode);
				loginObserver = null;
			} 
			else{
				Logger.debug("BackendSession", "Login failed but no observer to notify about it.");
			}
		}
		else {
			// Outside login a failed ticket stops refreshing, but the stored ticket is not cleared
			// and stays valid until it expires.
			stopRefresher();
			if (pendingCallback != null) {
				PendingCallback callback = pendingCallback;
			}
		}
		
		if(loginObserver != null) {
			Logger.warn("BackendSession", "ticketFailed, mLoginObserver: " + loginObserver);
		}
		
	}

	protected SessionState getState() {
		if(ticketRefresher != null) {
			return SessionState.REFRESH;
		}
		return SessionState.LOGIN;
	}
	
	/**
	 * When a request completes, either handle the result or handle a failure.
	 * Failed requests are retried after a short delay while retries are left.
	 */
	@Override
	public final void onRequestDone(BackendRequest request) {
		Assert.assertNotNull(request);
		Assert.assertTrue(pendingRequests.containsKey(request));
		// cancelRequest removes cancelled requests, and those must not complete through here.
		Assert.assertFalse(request.isCancelled());

		if (request.isSuccessful()) {
			RequestListener received = (RequestListener) pendingRequests.remove(request);
			received.onRequestDone(request);
			notifyListeners(SessionEvent.REQUESTS_SUCCEEDED);
		} else {
			// Determine if the request has an allowed retry left
			int retryCount = request.nextRetryCount();
			Logger.debug("BackendSession", "failed"+", retries left : " + retryCount);
			if (retryCount > 0) {
				// Retry the request after half a second.
				request.state = RequestState.RETRYWAIT;
				// postDelayed returns false when the handler's looper is quitting. The request is
				// then completed as failed so the caller still hears of it.
				if (handler.postDelayed(new RetryTask(this, request), 500L)) {
					notifyListeners(SessionEvent.REQUESTS_RETRIED);
				} else {
					Logger.error("BackendSession", "retry post failed, aborting retry");
					request.state = RequestState.COMPLETED;
					RequestListener received = (RequestListener) pendingRequests.remove(request);
					received.onRequestDone(request);
					notifyListeners(SessionEvent.REQUESTS_FAILED);
				}
			} else {
				Logger.debug("BackendSession", "failed, no retries left");
				// Just notify the listener, and do not retry
				RequestListener received = (RequestListener) pendingRequests.remove(request);
				received.onRequestDone(request);
				notifyListeners(SessionEvent.REQUESTS_FAILED);
			}
		}
	}
	
	/**
	 * Number of consecutive ticket refresh intervals without requests after
	 * which the session is invalidated.
	 */
	protected int getMaxIdleIntervals() {
	   // The default never invalidates an idle session in practice; override it to limit idle
	   // refreshes.
	   return Integer.MAX_VALUE;
	}

}
