/*
 * Obtains an auth token from the ticket service with a POST. It authenticates in one of two ways:
 * a pre-shared key signature in the headers, or a JSON body holding the authentication token and
 * the stored authorization ticket. A successful body is parsed into an AuthToken, read through
 * getResult; a failed one is parsed into a BackendErrorInfo, read through getUser. Both getters
 * assert their state, so they may only be called after execution, and getUser only after a
 * failure. The args passed to these methods must be a TicketContext, because several of them cast
 * to it.
 */
package com.telteno.mobile.backend.media;

import com.telteno.mobile.backend.request.ApiException;
import com.telteno.mobile.backend.request.HexEncoder;
import com.telteno.mobile.backend.request.HttpMethod;
import com.telteno.mobile.backend.request.RequestArgs;
import com.telteno.mobile.backend.request.RequestResult;
import com.telteno.mobile.backend.request.ResultRequest;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.SyncSettings;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class LoginCommand extends ResultRequest {

	private static final String TAG = "FsioLoginCommand";

	protected final String authenticationToken;
	protected AuthToken token;
	private BackendErrorInfo user;

	public LoginCommand(final String authenticationToken) {
		super(HttpMethod.POST);
		Assert.assertNotNull(authenticationToken);
		this.authenticationToken = authenticationToken;
	}

	@Override
	public final RequestResult getResult() {
		Assert.assertNotNull("Command failed or not executed yet", token);
		return token;
	}

	public final BackendErrorInfo getUser() {
		Assert.assertTrue("Request didn't fail", hasFailed());
		return user;
	}

	@Override
	protected String getUrlPath(final RequestArgs args) {
		Assert.assertNotNull(args);
		Assert.assertNotNull(authenticationToken);
		// The ticket service's base URL, looked up by the TICKET service index. The path becomes
		// base + v2/token/psk1/admin_l1?ttl=3600 for admins, or base + v2/token/psk1/user?ttl=3600
		// otherwise.
		final String urlPath = args.getValue(ServiceType.TICKET.getValue());
		final TicketContext tc = (TicketContext)args;
		final boolean isAdmin = tc.isAdmin();
		String requestPath = urlPath + "v2/token/psk1/";
		if (isAdmin) {
			requestPath = requestPath + "admin_l1?";
		} else {
			requestPath = requestPath + "user?";
		}
		final List<NameValuePair> queryParams = new ArrayList<NameValuePair>(2);
		// The ttl goes into the path here, which is why buildQueryParams returns an empty list for
		// this class.
		queryParams.add(new BasicNameValuePair("ttl", Integer.toString(3600)));
		return requestPath + URLEncodedUtils.format(queryParams, "utf-8");
	}

	@Override
	protected void configureHeaders(final RequestArgs args, final HttpURLConnection connection) {
		final TicketContext tc = (TicketContext)args;
		connection.setRequestProperty("connection", "keep-alive");
		BaseRequest.addCommonHeaders(args, connection);
		if (tc.hasPreSharedKey()) {
			// the tc might include user UUID and pre-shared key here
			String preSharedKey = tc.getPreSharedKey();
			String userUUID = tc.getUserUuid();
			// The same date string is both signed and sent in x-date. The x-authentication header
			// then has the form Uid <uuid>:<hex signature>.
			String date = DateParser.formatDate(new Date());
			final String signingKey = userUUID + ":" + sign(preSharedKey, userUUID, date, "v2/token");
			connection.setRequestProperty("x-authentication", "Uid " + signingKey);
			connection.setRequestProperty("x-date", date);
		} else {
			// Without a pre-shared key, the credentials go in the request body instead: JSON with
			// AuthenticationToken and AuthorizationTicket, encoded as UTF-8 into inputBuffer.
			final Map<String, String> map = new HashMap<String, String>();
			map.put("AuthenticationToken", authenticationToken);
			map.put("AuthorizationTicket", SyncSettings.getAuthorizationTicket());
			final JSONObject json = new JSONObject(map);
			final String jsonString = json.toString();
			try {
				inputBuffer = new ByteArrayInputStream(jsonString.getBytes("UTF-8"));
			} catch (final UnsupportedEncodingException ex) {
				ex.printStackTrace();
				Assert.fail("StringEntity does not support UTF-8 encoding");
			}
		}
	}

	@Override
	protected List buildQueryParams(final RequestArgs args) {
		return new ArrayList();
	}

	@Override
	protected final void parseResponse(final HttpURLConnection connection) throws ApiException, UnsupportedEncodingException {
		// Decodes the buffered response as UTF-8 and passes it to parseResponseBody, which
		// subclasses may override.
		parseResponseBody(outputBuffer.toString("UTF-8"));
	}

	@Override
	protected final void onParseFailed(final HttpURLConnection connection) throws ApiException, UnsupportedEncodingException {
		final String responseString = outputBuffer.toString("UTF-8");
		try {
			// On failure, the body is read as error JSON and kept for getUser; malformed JSON is
			// rethrown as an ApiException.
			user = BaseRequest.parseErrorInfo(new JSONObject(responseString));
		} catch (final org.json.JSONException ex) {
			Logger.error(TAG, "error parsing failed");
			throw new ApiException(ex.getMessage());
		}
	}

	protected void parseResponseBody(final String responseString) throws ApiException {
		try {
			final JSONObject json = new JSONObject(responseString);
			token = new AuthToken(json, "ttl", "token");
		} catch (final org.json.JSONException ex) {
			Logger.error(TAG, "response parsing failed");
			throw new ApiException(ex.getMessage());
		}
	}

	/**
	 * Builds userUuid:POST:date:path, computes its HMAC-SHA256 keyed by the pre-shared key, and
	 * returns the result hex-encoded. If the algorithm or UTF-8 encoding is unavailable, it logs
	 * the error and returns null.
	 */
	private static String sign(String preSharedKey, String userUuid, String date, String path) {
		String signature = null;
		try {
			String method = "POST";
			String input = userUuid + ":" + method + ":" + date + ":" + path;

			byte[] hmac = HmacSha256.hmacSha256(
					preSharedKey.getBytes("utf-8"),
					input.getBytes("utf-8"));
			signature = HexEncoder.encode(hmac);
		} catch (NoSuchAlgorithmException e) {
			Logger.error(TAG, "sign failed: " + e);
		} catch (UnsupportedEncodingException e) {
			Logger.error(TAG, "encoding failed: " + e);
		}
		return signature;
	}

}
