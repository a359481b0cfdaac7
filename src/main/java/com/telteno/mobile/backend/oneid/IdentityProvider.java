/*
 * Parses one provider object of an IdP answer into its sign-in methods, kept in JSON order.
 */
package com.telteno.mobile.backend.oneid;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An identity provider of the operator and its sign-in methods.
 */
public final class IdentityProvider {
	private final ProviderMethod[] methods;

	IdentityProvider(JSONObject json) throws JSONException {
		JSONArray array = json.optJSONArray("methods");
		// A missing "methods" yields a zero-length array, so getMethods never returns null.
		methods = new ProviderMethod[array == null ? 0 : array.length()];
		for (int i = 0; i < methods.length; i++) {
			methods[i] = new ProviderMethod(array.getJSONObject(i));
		}
	}

	public final ProviderMethod[] getMethods() {
		return methods;
	}
}
