/*
 * Base for purchase servers: subclasses build JSON requests and call requestWithRetry, which calls
 * sendRequest again while the failure is a connection error. sendRequest sends the body to
 * baseUrl/appId/method/ and maps each failure to a PurchaseException code. The setters change
 * fields read when a request is sent, so they take effect from the next request.
 */
package com.telteno.billing.v3;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PurchaseServer
{
	protected static final String LOG_TAG = "PurchaseServer";
	private String baseUrl;
	private String appId; 
	private boolean sslTrustAll;
	protected boolean logEnabled = true;
	protected String publicKey;
	protected Map cachedEntries = null;
	
	protected PurchaseServer(String baseUrl, String appId, String publicKey)
	{
		this.baseUrl = baseUrl;
		this.appId = appId;
		this.publicKey = publicKey;
	}

	protected abstract List getProductIds() throws PurchaseException;
	protected abstract boolean verifyPurchase(String signedData, String signatureBase64, String license);

	/*
	 * Public interface for getting cached entries
	 * 
	 */
	
	public final Map getCachedEntry(String key) {
		Map e = null;
		// Returns null when no cache map is set or the key is absent.
		if ((cachedEntries != null) && (cachedEntries.containsKey(key))) {
			e = (Map) cachedEntries.get(key);
		}
		return e;
	}

	
	/*
	 * Public interface for configuring server object outside this file
	 */

	public final void setBaseUrl(String baseUrl)
	{
		this.baseUrl = baseUrl;
	}

	public final void enableSslTrustAll()
	{
		sslTrustAll = true;
	}

	public final void setAppId(String appId)
	{
		this.appId = appId;
	}


	public final void setLogEnabled(boolean state)
	{
		this.logEnabled = state;
	}

	/*
	 * Private interface for request handling
	 */

	protected final JSONObject requestWithRetry(String method, JSONObject request) throws PurchaseException
	{
		// Up to ten attempts with five-second pauses between them, so connection failures alone
		// can add 45 seconds of sleeping on top of each attempt's timeouts.
		final int retryDelayMs = 5000;
		final int retryLimit = 10;
		PurchaseException purchaseError = null;
		for (int i=0; i<retryLimit; ++i)
		{
			try
			{
				return sendRequest(method, request);
			}
			catch (PurchaseException e)
			{
				purchaseError = e;
				// Only -2005 (connection failure) is retried; any other code is rethrown at once.
				if (e.getError().response != -2005)
				{
					// Error - not related to connection problems
					throw e;
				}
				// No pause follows the last attempt: when i is 9 the loop ends and the last
				// connection error is thrown.
				if (i != (retryLimit - 1))
				{
					try
					{
						Log.w(LOG_TAG, "connection failed, retry");
						Thread.sleep(retryDelayMs);
					}
					catch (InterruptedException e2)
					{
						// An interrupted pause is only logged, and the next attempt starts right
						// away.
						Log.w(LOG_TAG, e2.toString());
					}
				}
			}
		}
		Log.w(LOG_TAG, "no more retries");
		throw purchaseError;
	}

	private JSONObject sendRequest(String method, JSONObject request) throws PurchaseException
	{
		final int connectTimeoutMs = 60000;
		final int readTimeoutMs = 60000;
		HttpURLConnection con = null;
		OutputStream os = null;
		InputStream is = null;
		try
		{
			// The path always ends with a slash, e.g. base "B", app "FSMS" and method "purchase"
			// give "B/FSMS/purchase/".
			URL url = new URL(String.format("%s/%s/%s/", baseUrl, appId, method));
			log(String.format("URL: %s", url.toString()));
			con = (HttpURLConnection) url.openConnection();
			// Only for https with trust-all enabled is a fresh TLS context installed; its null key
			// and trust manager arguments select the platform defaults.
			if (url.getProtocol().toLowerCase().equals("https") && this.sslTrustAll)
			{
				HttpsURLConnection v3con = (HttpsURLConnection) con;
				SSLContext ctx = SSLContext.getInstance("TLS");
				ctx.init(null, null, new SecureRandom());
				v3con.setSSLSocketFactory(ctx.getSocketFactory());
			}
			// Enabling output makes the connection send the body as a POST; without a request the
			// default GET is used.
			if (request != null)
			{
				con.setDoOutput(true);
			}
			con.setRequestProperty("Content-Type", "application/json");
			con.setConnectTimeout(connectTimeoutMs);
			con.setReadTimeout(readTimeoutMs);
			if (request != null)
			{
				os = con.getOutputStream();
				os.write(request.toString().getBytes("UTF-8"));
			}
			int status = con.getResponseCode();
			if (status == -1)
			{
				// No valid response code: the connection broke or the froyo
				// keep-alive bug was hit; treated as a connection failure.
				Log.w(LOG_TAG, "no valid response code, connection break or froyo keepalive bug");
				throw new PurchaseException(-2005, "no valid response code, connection break or froyo keepalive bug");
			}
			is = (status == HttpURLConnection.HTTP_OK) ? con.getInputStream() : con.getErrorStream();
			StringBuilder sb = new StringBuilder();
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			// Lines are joined without newlines, and reading stops at end of stream or once no
			// more input is ready without blocking.
			for (;;)
			{
				String line = br.readLine();
				if (line == null) break;
				sb.append(line);
				if (!br.ready()) break;
			}
			String data = sb.toString();
			log(String.format("%d\n%s" , status, data));
			if (status != HttpURLConnection.HTTP_OK)
			{
				throw new PurchaseException(-2001, data);
			}
			// A 200 body that is not a JSON object fails with -2002.
			return new JSONObject(data);
		}
		catch (MalformedURLException e)
		{
			// Malformed URLs and TLS setup failures map to -2006, while other I/O errors map to
			// the retryable -2005.
			throw new PurchaseException(-2006, e.toString());
		}
		catch (IOException e)
		{
			throw new PurchaseException(-2005, e.toString());
		}
		catch (JSONException e)
		{
			throw new PurchaseException(-2002, e.toString());
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new PurchaseException(-2006, e.toString());
		} 
		catch (KeyManagementException e)
		{
			throw new PurchaseException(-2006, e.toString());
		}
		finally
		{
			// Streams are closed and the connection is disconnected on every exit path, including
			// thrown errors.
			if (os != null)
			{
				try
				{
					os.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			if (con != null)
			{
				con.disconnect();
			}
		}
	}

	protected final void log(String msg)
	{
		if (logEnabled)
		{
			Log.d(LOG_TAG, msg);
		}
	}
}
