/*
 * Fetches the account with a GET to the content service and turns the JSON into an
 * AccountResponse, stamped with the server time taken from the response's Date header. The header
 * is parsed first in parseResponse(HttpURLConnection). serverTimeMillis has to be set before the
 * JSON overload builds the AccountResponse.
 */
package com.telteno.mobile.backend.media;

import com.telteno.mobile.backend.request.ApiException;
import com.telteno.mobile.backend.request.HttpMethod;
import com.telteno.mobile.sync.util.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public final class RetrieveAccountCommand extends BaseRequest {

	private long serverTimeMillis;
	private AccountResponse result;

	public RetrieveAccountCommand() {
		super(HttpMethod.GET, ServiceType.CONTENT, "content", "me", "account");
	}

	public final AccountResponse getAccount() {
		return result;
	}

	@Override
	public final void parseResponse(final HttpURLConnection connection) throws IOException {
		// serverTimeMillis is set before base parsing so it is ready when the JSON parse builds the
		// AccountResponse. Without a Date header it stays 0.
		final String serverTime = connection.getHeaderField("Date");
		Date serverDate = null;
		if (serverTime != null) {
			try {
				serverDate = DateParser.parseHttpDate(serverTime);
			} catch (final ParseException ex) {
				Logger.warn("FsioRetrieveAccountCommand", "Server time parsing failed: " + ex.getMessage());
				// An unparseable Date header fails the whole response as an IOException, before
				// any JSON is parsed.
				throw new IOException(ex.getMessage());
			}
			serverTimeMillis = serverDate.getTime();
		}
		super.parseResponse(connection);
	}

	@Override
	protected final void parseResponse(final JSONObject json) throws ApiException, JSONException {
		try {
			result = new AccountResponse(json, serverTimeMillis);
		} catch (final ParseException ex) {
			Logger.warn("FsioRetrieveAccountCommand", "Account response parsing failed: " + ex.getMessage());
			// A malformed subscription end date surfaces to the caller as an ApiException.
			throw new ApiException(ex.getMessage());
		}
	}

}
