package com.telteno.mobile.backend.request;

import com.telteno.mobile.sync.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;

import junit.framework.Assert;

/**
 * Base class for backend requests made over HTTP. A request is executed
 * through a {@link RequestCallbacks} dispatcher and reports its completion
 * to a {@link RequestListener}.
 */
public abstract class BackendRequest implements ResponseCallback {
	private HttpURLConnection connection;
	private IOException failure;
	private int responseCode = -1;
	private RequestListener completionListener;
	/**
	 * Decremented by nextRetryCount. reset does not restore it, so retries are counted across
	 * resets.
	 */
	protected int retriesLeft = 3;
	private final boolean runsInBackground;
	public final int requestId;
	/**
	 * Shared by all requests so each one gets a distinct, increasing id.
	 */
	private static AtomicInteger requestCounter = new AtomicInteger(0);

	/**
	 * volatile so a state change made on one thread is seen by others, including RETRYWAIT set by
	 * the session.
	 */
	protected volatile RequestState state;

	public BackendRequest() {
		this(true);
	}
	
	/**
	 * Construct a new backend request
	 * 
	 * @param runsInBackground - if true, {@link BackendRequest#parseResponse} is called
	 *        directly from the response callback; if <code>false</code>, it is
	 *        run in a separate {@link RequestCompletionTask}.
	 */
	public BackendRequest(boolean runsInBackground) {
		this.runsInBackground = runsInBackground;
		this.state = RequestState.NOT_STARTED;
		this.requestId = requestCounter.incrementAndGet();
	}

	public final boolean isSuccessful() {
		if (state == RequestState.COMPLETED) {
			return failure == null;
		} else if(state != RequestState.CANCELLED) {
			// Asking before completion or cancellation fails an assertion.
			Assert.fail();
		}
		return false;
	}

	/**
	 * Check whether the request failed or not. Only valid to check once the
	 * request has completed.
	 * 
	 * @return true if the request failed
	 */
	public final boolean hasFailed() {
		Assert.assertSame(RequestState.COMPLETED, state);
		return failure != null;
	}

	/**
	 * Get the failure that was captured. Only valid to call once the request
	 * has completed with a failure.
	 * 
	 * @return cause for failure
	 */
	public final IOException getFailure() {
		Assert.assertTrue("Request didn't fail", hasFailed());
		return failure;
	}

	public final int getResponseCode() {
		Assert.assertSame(RequestState.COMPLETED, state);
		return responseCode;
	}
	
	/**
	 * Routine to reset the {@link BackendRequest} back to its initial state.
	 */
	public final void reset() {
		// execute asserts NOT_STARTED, so a request must be reset before it is executed again.
		this.state = RequestState.NOT_STARTED;
		this.failure = null;
		this.responseCode = -1;
		this.connection = null;
	}

	/**
	 * Marks the request as completed with a network failure.
	 */
	public final void failDueToNetwork() {
		Logger.info("BackendRequest", "request completed due to network failure set: "+requestId);
		// Marks the request completed without calling the dispatcher or the completion listener.
		state = RequestState.COMPLETED;
		failure = new IOException("network failure flag set");
	}

	/**
	 * Execute the request. The request is built using
	 * {@link BackendRequest#buildConnection(RequestArgs)} and handed to the
	 * dispatcher; the completion listener is notified once it is done.
	 * A request can only be executed once until it is reset.
	 * 
	 * @param requestArgs
	 *            the arguments used to build the request
	 * @param dispatcher
	 *            the request queue dispatcher
	 * @param completionListener
	 *            the listener which will receive the notification
	 */
	final void execute(RequestArgs requestArgs, RequestCallbacks dispatcher, RequestListener completionListener) {
		Assert.assertNotNull(requestArgs);
		Assert.assertNotNull(dispatcher);
		Assert.assertNotNull(completionListener);

		Assert.assertSame("Request already started", RequestState.NOT_STARTED, state);

		try {
			connection = buildConnection(requestArgs);
			
			if (Logger.isDebugEnabled())
				Logger.debug("BackendRequest", "Calling execute for request #: " + requestId);

			// The listener and the ONGOING state are set before enqueue, because the response
			// callbacks assert ONGOING and call the listener.
			this.completionListener = completionListener;

			state = RequestState.ONGOING;
			dispatcher.enqueue(connection, this, requestId, getResponseStream(), getRequestStream(), getTimeoutMillis(), getRetryPolicy());
		} catch (Exception e) {
			Logger.error("BackendRequest", "execute: " + e);
			Assert.fail();
		}
	}

	/**
	 * Cancel the request through the given dispatcher and mark it as
	 * cancelled.
	 */
	final void cancel(RequestCallbacks dispatcher) {
		Logger.debug("BackendRequest", "Cancel called,  current state: " + state.toString());
		// There are no braces, so the debug flag guards only the null check below.
		if (Logger.isDebugEnabled())
		
			if (connection == null)
				Logger.warn("BackendRequest", "Request to be cancelled is null.");
			else
				Logger.debug("BackendRequest", "Calling cancel for request #: " + requestId);
		
		Assert.assertNotNull(dispatcher);
		dispatcher.cancel(connection, requestId);
		// State becomes CANCELLED after dispatcher.cancel and before onCancelled; the completion
		// listener is not called.
		state = RequestState.CANCELLED;
		onCancelled();
	}

	/**
	 * Called after the request has been cancelled.
	 */
	protected void onCancelled() {
	}

	protected final void onRequestCompleted(HttpURLConnection connection) {
		if (Logger.isDebugEnabled())
			if (this.connection == null)
				Logger.info("BackendRequest", "request completed #: null " + requestId);
			else
				Logger.info("BackendRequest", "request completed #: " + requestId);
				
		// The subclass hook runs before the listener, so results are in place when onRequestDone
		// runs. The connection is null on failure paths and after background parsing.
		onResponseReceived(connection);
		completionListener.onRequestDone(this);
	}
	
	

	/**
	 * Callback for when the request has completed, called before {@link RequestListener#onRequestDone}.
	 * @param connection The connection the response was received on, or null
	 */
	protected void onResponseReceived(HttpURLConnection connection) {}

	/**
	 * Return the timeout to use in ms for the connection. Subclasses can
	 * override. The default timeout is 2 minutes.
	 * 
	 * @return timeout in ms
	 */
	public int getTimeoutMillis() {
		return 120000;
	}

	/**
	 * Make it possible for subclasses to define their own retry policies.
	 * @return null to use default policies, or a {@link RetryPolicy} to handle the retry policy yourself
	 */
	protected RetryPolicy getRetryPolicy() {
		return null;
	}
	
	/**
	 * Parses the response received on the given connection.
	 * Is run in a {@link RequestCompletionTask} if <code>runsInBackground</code> = <code>false</code>.
	 */
	protected abstract void parseResponse(HttpURLConnection urlConnection) throws IOException;

	/**
	 * @return true if this request type will allow for retries
	 */
	protected boolean allowsRetry() {
		return true;
	}
	
	@Override
	public final void onHttpResponse(HttpURLConnection connection, int statusCode, String message) {
		Assert.assertSame(RequestState.ONGOING, state);
		// Set before parsing, so both the success path and the failure path see COMPLETED.
		state = RequestState.COMPLETED;
		try {
			responseCode = statusCode;
			// Only 200, 204 and 206 (the answer to a Range request) are accepted
			if (responseCode != 200 && responseCode != 204 && responseCode != 206)
				throw new IOException(message);

			// If response code is 204, do not call parseResponse.
			if (responseCode != 204) {
				if (runsInBackground)
					parseResponse(connection);
				else
					new RequestCompletionTask(this).executeTask(new HttpURLConnection[]{connection});
			}
			
			// With deferred parsing, RequestCompletionTask reports completion after it finishes,
			// not this method, unless a 204 response started no task.
			if (runsInBackground || responseCode == 204) {
				onRequestCompleted(connection);
			}
			
		} catch (IOException e) {
			try {
				onParseFailed(connection);
			} catch (IOException e2) {
				// The failed response could not be parsed
				Logger.verbose("BackendRequest", "httpRequestDone, IOException, could not parse failed response");
			}
			// Both status failures and parse errors arrive here. responseCode keeps the status so
			// nextRetryCount can check for 503.
			handleFailure(e);
		}
	}
	
	/**
	 * Called with the connection of a failed response; subclasses may override it to parse that response.
	 */
	protected void onParseFailed(HttpURLConnection connection) throws IOException {
		//Do nothing in the default case;
	}

	@Override
	public final void onError(IOException failure) {
		Assert.assertSame(RequestState.ONGOING, state);
		Assert.assertNotNull(failure);
		state = RequestState.COMPLETED;
		handleFailure(failure);
	}

	/**
	 * Retry is allowed only for a timeout, SSL or unknown-host failure with no HTTP status, or for
	 * status 503; anything else sets retriesLeft to 0. The value is returned before the decrement:
	 * from 3, successive calls return 3, 2, 1, then 0, giving three retries.
	 */
	protected int nextRetryCount() {
		int retryCount = 0;
		//Allow retry only when network timeout or server 503
		if ((!(failure instanceof SocketTimeoutException || 
				failure instanceof SSLPeerUnverifiedException || 
				failure instanceof SSLException ||
				failure instanceof UnknownHostException) 
				|| responseCode > 0) && responseCode != 503) {
			Logger.debug("BackendRequest", "retry is not possible, reason: " + failure + ", status: " + responseCode);
			retryCount = retriesLeft = 0;
		} else {
			Logger.debug("BackendRequest", "retry is possible, reason: " + failure + ", status: " + responseCode);
			retryCount = retriesLeft--;
		}
		return retryCount;
	}

	public final boolean isCancelled() {
		return state == RequestState.CANCELLED;
	}

	/* package */void handleFailure(IOException failure) {

		Logger.info("BackendRequest", "failure: " + failure);
		
		this.failure = failure;
		// The connection is null because a failure has no parsed response.
		onRequestCompleted(null);
	}
	
	protected abstract HttpURLConnection buildConnection(RequestArgs requestArgs);

	protected abstract InputStream getResponseStream();

	protected abstract OutputStream getRequestStream();
}
