/*
 * X509 trust manager whose client and server checks return without throwing for any chain, and
 * whose accepted-issuer list is null.
 */
package com.telteno.billing.v3;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

final class TrustAllCertificates implements X509TrustManager
{
	public final void checkClientTrusted(X509Certificate[] chain, String authType)
	{
	}

	public final void checkServerTrusted(X509Certificate[] chain, String authType)
	{
	}

	public final X509Certificate[] getAcceptedIssuers()
	{
		return null;
	}
}
