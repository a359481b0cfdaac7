/*
 * Parses an IdP answer into one IdentityProvider per entry of "identity_providers", kept in answer
 * order.
 */
package com.telteno.mobile.backend.oneid;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The identity providers of an IdP query, <code>{"identity_providers":[{"methods":[...]}]}</code>.
 */
public final class IdpListResponse {
	private final IdentityProvider[] providers;

	IdpListResponse(JSONObject json) throws JSONException {
		// Required, unlike a provider's methods: a missing key throws JSONException, which
		// OneIdRequest reports as ApiException.
		JSONArray array = json.getJSONArray("identity_providers");
		providers = new IdentityProvider[array.length()];
		for (int i = 0; i < providers.length; i++) {
			providers[i] = new IdentityProvider(array.getJSONObject(i));
		}
	}

	public final IdentityProvider[] getIdentityProviders() {
		return providers;
	}
}
