package com.telteno.billing.v3;

/** Receives the purchase server's verdict on a purchase receipt and its signature. */
interface SignatureVerifier
{
	void onVerified(boolean verified);
}
