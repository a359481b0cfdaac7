package com.telteno.mobile.backend.media;

import com.telteno.mobile.backend.request.HttpMethod;

/**
 * A request the session sends without logging in first.
 */
public abstract class AnonymousRequest extends BaseRequest {

	protected AnonymousRequest(HttpMethod method, ServiceType serviceType, String service, String user, String resource) {
		super(method, serviceType, service, user, resource);
	}
}
