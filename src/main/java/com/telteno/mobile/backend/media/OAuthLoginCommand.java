/*
 * A login variant that exchanges an OAuth bearer token for an auth token. The token is sent in an
 * Authorization header instead of being signed or placed in a body, and the operator id and ttl
 * are sent as query parameters. Response and error parsing follow LoginCommand, with the token
 * read from the ttl and token keys.
 */
package com.telteno.mobile.backend.media;

import com.telteno.mobile.backend.request.ApiException;
import com.telteno.mobile.backend.request.RequestArgs;
import com.telteno.mobile.sync.util.Logger;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class OAuthLoginCommand extends LoginCommand {

	private static final String TAG = OAuthLoginCommand.class.getSimpleName();

	public OAuthLoginCommand(final String authenticationToken) {
		super(authenticationToken);
	}

	@Override
	protected final String getUrlPath(final RequestArgs args) {
		Assert.assertNotNull(args);
		Assert.assertNotNull(authenticationToken);
		final String urlPath = args.getValue(ServiceType.TICKET.getValue());
		// Unlike LoginCommand, this path carries no ttl; buildQueryParams supplies it together
		// with operator_id.
		return urlPath + "v2/token/oauth/bearer?";
	}

	@Override
	protected final List buildQueryParams(final RequestArgs args) {
		final List<NameValuePair> queryParams = new ArrayList<NameValuePair>(2);
		// args must be a TicketContext so it can supply the operator id.
		final TicketContext tc = (TicketContext)args;
		queryParams.add(new BasicNameValuePair("operator_id", tc.getOperatorId()));
		queryParams.add(new BasicNameValuePair("ttl", Integer.toString(3600)));
		return queryParams;
	}

	@Override
	protected final void configureHeaders(final RequestArgs args, final HttpURLConnection connection) {
		BaseRequest.addCommonHeaders(args, connection);
		connection.setRequestProperty("connection", "keep-alive");
		connection.setRequestProperty("Authorization", "Bearer " + authenticationToken);
	}

	@Override
	protected final void parseResponseBody(final String responseString) throws ApiException {
		try {
			final JSONObject json = new JSONObject(responseString);
			token = new AuthToken(json, "ttl", "token");
		} catch (final org.json.JSONException ex) {
			Logger.error(TAG, "response parsing failed");
			throw new ApiException(ex.getMessage());
		}
	}

}
