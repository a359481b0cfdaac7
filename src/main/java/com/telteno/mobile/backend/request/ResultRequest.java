/*
 * Adds a result field and a positive limit to the in-memory HTTP request, and reports that retries
 * are not allowed.
 */
package com.telteno.mobile.backend.request;

import junit.framework.Assert;

public abstract class ResultRequest extends HttpUrlRequest {
	protected RequestResult result;
	private int limit;

	protected ResultRequest(HttpMethod method) {
		super(method);
	}

	public RequestResult getResult() {
		// Fails with an assertion error until a result has been stored.
		Assert.assertNotNull("Command failed or not executed yet", result);
		return result;
	}

	public final void setLimit(int limit) {
		Assert.assertTrue(limit > 0);
		this.limit = limit;
	}

	@Override
	protected final boolean allowsRetry() {
		return false;
	}
}
