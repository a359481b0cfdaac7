/*
 * Callback that receives the identity providers listed by a successful IdP query.
 */
package com.telteno.mobile.backend.login;

import com.telteno.mobile.backend.oneid.IdentityProvider;

public interface IdpListener {
	void onIdps(IdentityProvider[] aidentityprovider);
}
