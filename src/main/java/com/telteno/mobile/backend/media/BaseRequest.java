package com.telteno.mobile.backend.media;

import com.telteno.mobile.backend.request.ApiException;
import com.telteno.mobile.backend.request.HttpMethod;
import com.telteno.mobile.backend.request.HttpUrlRequest;
import com.telteno.mobile.backend.request.RequestArgs;
import com.telteno.mobile.backend.request.RequestState;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the content, data and notification service requests. The URL is
 * <code>host + "v2/" + service + "/" + user + "/" + resource</code>, the host being the
 * {@link ServiceType} slot of the request arguments; the JSON answer is handed to
 * {@link #parseResponse(JSONObject)}, the error body of a failed one is read by
 * {@link #getErrorInfo()}.
 */
public abstract class BaseRequest extends HttpUrlRequest {
	private static final String TAG = "FsioRequest";

	protected final ServiceType serviceType;
	protected final String service;
	protected final String user;
	protected final String resource;
	private BackendErrorInfo errorInfo;

	protected BaseRequest(HttpMethod method, ServiceType serviceType, String service, String user, String resource) {
		this(true, method, serviceType, service, user, resource);
	}

	protected BaseRequest(boolean runsInBackground, HttpMethod method, ServiceType serviceType, String service,
			String user, String resource) {
		super(method, runsInBackground);
		this.serviceType = serviceType;
		this.service = service;
		this.user = user;
		this.resource = resource;
	}

	@Override
	protected String getUrlPath(RequestArgs args) {
		return getUrl(args);
	}

	protected String getUrl(RequestArgs args) {
		return args.getValue(serviceType.getValue()) + "v2/" + service + '/' + user + '/' + resource;
	}

	@Override
	protected List buildQueryParams(RequestArgs args) {
		return addQueryParams(args);
	}

	/**
	 * @return a modifiable list of the query parameters; subclasses add to the base list
	 */
	protected List addQueryParams(RequestArgs args) {
		return new ArrayList();
	}

	/**
	 * @return the request body, or null for none
	 */
	protected String getBody(RequestArgs args) {
		return null;
	}

	@Override
	protected HttpURLConnection buildConnection(RequestArgs args) {
		// A retry builds the connection again: the body is set anew and the old answer dropped.
		outputBuffer.reset();
		errorInfo = null;
		String body = getBody(args);
		if (body != null) {
			try {
				inputBuffer = new ByteArrayInputStream(body.getBytes("UTF-8"));
			} catch (java.io.UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}
		return super.buildConnection(args);
	}

	@Override
	protected void configureHeaders(RequestArgs args, HttpURLConnection connection) {
		super.configureHeaders(args, connection);
		addCommonHeaders(args, connection);
		if (inputBuffer != null) {
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
		}
	}

	/**
	 * Reads the JSON answer from the response buffer, gunzipping it when the server compressed it,
	 * and hands it to {@link #parseResponse(JSONObject)}. An empty body is not parsed.
	 */
	@Override
	protected void parseResponse(HttpURLConnection connection) throws IOException {
		byte[] data = outputBuffer.toByteArray();
		if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
			InputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
			ByteArrayOutputStream plain = new ByteArrayOutputStream(data.length * 4);
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) >= 0) {
				plain.write(buffer, 0, count);
			}
			in.close();
			data = plain.toByteArray();
		}
		String text = new String(data, "UTF-8");
		if (text.trim().length() == 0) {
			return;
		}
		try {
			parseResponse(new JSONObject(text));
		} catch (JSONException e) {
			Logger.error(TAG, "response parsing failed: " + e.getMessage());
			throw new ApiException(e.getMessage());
		}
	}

	/**
	 * Parses the JSON answer of a successful request.
	 */
	protected void parseResponse(JSONObject json) throws JSONException, IOException {
	}

	/**
	 * @return the error the server gave for a failed request, or null when it gave none
	 */
	public final BackendErrorInfo getErrorInfo() {
		if (errorInfo == null && state == RequestState.COMPLETED && hasFailed()) {
			String message = getFailure().getMessage();
			if (message != null && message.trim().startsWith("{")) {
				try {
					errorInfo = parseErrorInfo(new JSONObject(message));
				} catch (JSONException e) {
					Logger.debug(TAG, "error body not parsed: " + e.getMessage());
				}
			}
		}
		return errorInfo;
	}

	/**
	 * @return the number of retries left
	 */
	public int getRetryLimit() {
		return retriesLeft;
	}

	/**
	 * @return the delay in ms before a failed request is sent again
	 */
	protected int getRetryDelay() {
		return 500;
	}

	/**
	 * Headers every request of the services carries: once logged in, the session ticket.
	 */
	public static void addCommonHeaders(RequestArgs args, HttpURLConnection connection) {
		if (args instanceof TicketContext && ((TicketContext) args).hasSessionTicket()) {
			connection.setRequestProperty("x-ticket", args.getTicket());
		}
	}

	/**
	 * Reads an error body <code>{"error":{"error_code":N,"error_message":"...","error_id":"...",
	 * "error_type":"..."}}</code> (the inner object alone is also accepted).
	 *
	 * @return the error, or null when the body holds none
	 */
	public static BackendErrorInfo parseErrorInfo(JSONObject json) {
		JSONObject error = json.optJSONObject("error");
		if (error == null) {
			error = json;
		}
		if (!error.has("error_code") && !error.has("error_message")) {
			return null;
		}
		return new BackendErrorInfo(error.optInt("error_code"), error.optString("error_message", null),
				error.optString("error_id", null), error.optString("error_type", null));
	}

	/**
	 * @return the form the services take boolean query values in
	 */
	public static String booleanToString(boolean value) {
		return value ? "True" : "False";
	}

	/**
	 * Acts on an error code that concerns the whole session: 104 (the ticket no longer matches
	 * the token) drops the ticket, so the next request logs in again.
	 */
	public static void handleError(int code) {
		if (code == 104) {
			Logger.warn(TAG, "ticket rejected, session invalidated");
			((SyncApplication) SyncApplication.getAppContext()).getApiClient().getBackend().invalidate();
		}
	}

	/**
	 * @return true for the codes of a refused access (110, 128)
	 */
	public static boolean isAccessDenied(int code) {
		return code == 110 || code == 128;
	}
}
