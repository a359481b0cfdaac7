package com.telteno.mobile.sync.versioncheck;

import com.telteno.mobile.backend.media.AnonymousRequest;
import com.telteno.mobile.backend.media.ServiceType;
import com.telteno.mobile.backend.request.HttpMethod;
import com.telteno.mobile.backend.request.RequestArgs;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.util.List;

/**
 * Asks the content service whether a newer version of the app is out, without logging in:
 * <code>GET v2/version/&lt;operator&gt;/android?version=&lt;app version&gt;</code>, answered with
 * <code>{"latest_version": "...", "upgrade_available": true|false}</code>.
 */
final class VersionCheckRequest extends AnonymousRequest {
	private final String appVersion;
	private boolean upgradeAvailable;

	VersionCheckRequest(String operatorId, String appVersion) {
		super(HttpMethod.GET, ServiceType.CONTENT, "version", operatorId, "android");
		this.appVersion = appVersion;
	}

	/**
	 * @return true when the server has a newer version than the one asked about
	 */
	final boolean isUpgradeAvailable() {
		return upgradeAvailable;
	}

	@Override
	protected final List addQueryParams(RequestArgs args) {
		List params = super.addQueryParams(args);
		params.add(new BasicNameValuePair("version", appVersion));
		return params;
	}

	@Override
	protected final void parseResponse(JSONObject json) {
		upgradeAvailable = json.optBoolean("upgrade_available", false);
	}
}
