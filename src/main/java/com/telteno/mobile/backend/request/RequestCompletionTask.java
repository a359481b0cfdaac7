/*
 * Parses a response in a background task for a request that defers parsing, then reports the
 * outcome back to that request. An IOException from parsing becomes the task result and goes to
 * the failure handler; otherwise completion is reported. A request cancelled in the meantime gets
 * no report.
 */
package com.telteno.mobile.backend.request;

import com.telteno.mobile.sync.util.AsyncTaskBase;
import com.telteno.mobile.sync.util.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;

import junit.framework.Assert;

/**
 * Parses the response of a request in a background task and then
 * completes the request or reports its failure.
 */
final class RequestCompletionTask extends AsyncTaskBase {
	private final BackendRequest request;

	@Override
	protected final Object doInBackground(Object[] params) {
		// The cast needs the task to be started with an HttpURLConnection[] array; only its first
		// element is parsed.
		return parseInBackground((HttpURLConnection[])params);
	}

	@Override
	protected final void onPostExecute(Object result) {
		IOException failure = (IOException) result;
		if (request.isCancelled()) {
			Logger.verbose("BackendRequest", "onPostExecute, request already cancelled");
		} else if (failure == null) {
			// Passes null, so onResponseReceived overrides receive no connection here.
			request.onRequestCompleted(null);
		} else {
			request.handleFailure(failure);
		}
	}

	public RequestCompletionTask(BackendRequest request) {
		this.request = request;
	}

	
	private IOException parseInBackground(HttpURLConnection... args) {
		HttpURLConnection urlConnection = args[0];
		Assert.assertNotNull(urlConnection);
		IOException failure = null;
		try {
			request.parseResponse(urlConnection);
		} catch (IOException e) {
			failure = e;
		}
		return failure;
	}
}
