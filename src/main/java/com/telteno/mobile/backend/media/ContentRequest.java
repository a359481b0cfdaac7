/*
 * Builds a GET request on the content service that uses the URL given to the constructor verbatim
 * as its path. getRequestStream hands back an in-memory buffer with an initial capacity of 1 KB,
 * and parseResponse does nothing.
 */
package com.telteno.mobile.backend.media;

import com.telteno.mobile.backend.request.HttpMethod;
import com.telteno.mobile.backend.request.RequestArgs;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

public class ContentRequest extends BaseRequest{

	public ContentRequest(final String contentUrl) {

		super(HttpMethod.GET, ServiceType.CONTENT, null, null, null);

		this.contentUrl_ = contentUrl;

	}

	@Override
	protected final String getUrlPath(final RequestArgs args) {

		return contentUrl_;

	}

	@Override
	protected OutputStream getRequestStream() {

		return buffer_;

	}

	@Override
	public final void parseResponse(final HttpURLConnection connection) {
	}

	private final String contentUrl_;
	private final ByteArrayOutputStream buffer_ = new ByteArrayOutputStream(1024);

}
