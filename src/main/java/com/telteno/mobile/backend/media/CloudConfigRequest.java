package com.telteno.mobile.backend.media;

import com.telteno.mobile.backend.request.ApiException;
import com.telteno.mobile.backend.request.HttpMethod;
import com.telteno.mobile.backend.request.RequestArgs;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * Fetches an operator's cloud configuration file, <code>GET v2/config/&lt;operator&gt;/&lt;file&gt;</code>.
 * The identifier (the ETag) of the copy already held goes as If-None-Match: 304 means not
 * modified, 404 not found.
 */
public final class CloudConfigRequest extends AnonymousRequest {
	private String identifier;
	private ConfigFile configFile;
	private boolean malformed;

	public CloudConfigRequest(String operatorId, String featurePath, String previousIdentifier) {
		super(HttpMethod.GET, ServiceType.CONTENT, "config", operatorId, featurePath);
		identifier = previousIdentifier;
	}

	/**
	 * @return the identifier of the configuration the server holds, or the previous one when it
	 *         told none
	 */
	public final String getIdentifier() {
		return identifier;
	}

	public final ConfigFile getConfigFile() {
		return configFile;
	}

	/**
	 * @return true when the server answered, whatever the answer
	 */
	public final boolean hasServiceResponse() {
		return getResponseCode() > 0;
	}

	public final boolean isNotModified() {
		return getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED;
	}

	public final boolean isNotFound() {
		return getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND;
	}

	/**
	 * @return true when the file arrived but is not JSON
	 */
	public final boolean isMalformed() {
		return malformed;
	}

	@Override
	protected final void configureHeaders(RequestArgs args, HttpURLConnection connection) {
		super.configureHeaders(args, connection);
		if (identifier != null && identifier.length() > 0) {
			connection.setRequestProperty("If-None-Match", identifier);
		}
	}

	@Override
	protected final void parseResponse(HttpURLConnection connection) throws IOException {
		readIdentifier(connection);
		try {
			super.parseResponse(connection);
		} catch (ApiException e) {
			malformed = true;
			throw e;
		}
		if (configFile == null) {
			malformed = true;
			throw new ApiException("empty configuration file");
		}
	}

	@Override
	protected final void parseResponse(JSONObject json) {
		configFile = new ConfigFile(json);
	}

	@Override
	protected final void onParseFailed(HttpURLConnection connection) {
		readIdentifier(connection);
	}

	private void readIdentifier(HttpURLConnection connection) {
		String etag = connection.getHeaderField("ETag");
		if (etag != null) {
			identifier = etag;
		}
	}

	/**
	 * The configuration file as received.
	 */
	public static final class ConfigFile {
		private final JSONObject json;

		ConfigFile(JSONObject json) {
			this.json = json;
		}

		public final JSONObject getJson() {
			return json;
		}
	}
}
