package com.telteno.mobile.backend.media.request;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * The jobs of one batch, in the order they are sent and answered.
 */
public abstract class BaseBatchRequest {
	protected final List requests = new ArrayList();

	/**
	 * @return the path with the encoded query parameters appended
	 */
	protected final String buildUrl(String path, List<NameValuePair> params) {
		if (params == null || params.isEmpty()) {
			return path;
		}
		return path + '?' + URLEncodedUtils.format(params, "UTF-8");
	}

	final int size() {
		return requests.size();
	}

	final ApiRequest get(int index) {
		return (ApiRequest) requests.get(index);
	}
}
