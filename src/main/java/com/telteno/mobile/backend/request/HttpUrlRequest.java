package com.telteno.mobile.backend.request;

import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.List;

import junit.framework.Assert;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * HTTP URL Request.
 * Builds an {@link HttpURLConnection} for GET, POST, PUT and DELETE
 * requests and keeps the request and response bodies in memory.
 */
public abstract class HttpUrlRequest extends BackendRequest {
	protected final HttpMethod method;
	/**
	 * Not assigned in this class; getResponseStream returns it as is, so it is null until a
	 * subclass sets it.
	 */
	protected ByteArrayInputStream inputBuffer;
	protected ByteArrayOutputStream outputBuffer;

	protected HttpUrlRequest() {
		this(HttpMethod.GET);
	}
	/**
	 * Constructs a request using the given {@link HttpMethod}.
	 * @param method For example POST, GET, PUT or DELETE.
	 */
	protected HttpUrlRequest(HttpMethod method) {
		this(method, true);
	}
	
	protected HttpUrlRequest(HttpMethod method, boolean runsInBackground) {
		super(runsInBackground);
		this.method = method;
		// The request body is collected in memory; 100 is only the initial capacity and the buffer
		// grows as needed.
		this.outputBuffer = new ByteArrayOutputStream(100);
	}

	/**
	 * Basic implementation which uses the given request path to create
	 * an {@link HttpURLConnection}.
	 */
	@Override
	protected HttpURLConnection buildConnection(RequestArgs args) {
		Assert.assertNotNull(args);

		String urlPath = getUrlPath(args);
		// Arguments from the path are appended to this list below, so buildQueryParams must return
		// a modifiable list.
		List<NameValuePair> queryParams = buildQueryParams(args);

		// Query arguments embedded in the path are moved into queryParams and the path is cut at
		// '?', so Uri.Builder encodes them with the other parameters. Pieces that do not split
		// into exactly two parts are skipped: "flag", "a=b=c" and also "a=", since split drops
		// trailing empty strings.
		int qa_offset = urlPath.indexOf('?');
		if(qa_offset >= 0) {
			// The urlPath includes query arguments after a ? mark.
			// Split at & and = to get name-value pairs and add them
			// to the parameters list
			String _arg_str = urlPath.substring(qa_offset+1);
			String[] _args = _arg_str.split("&");
			for(String arg: _args) {
				String[] a_val = arg.split("=");
				if (a_val.length != 2) continue;
				for(NameValuePair n : queryParams) {
					if(n.getName().equals(a_val[0])) {
						break;
					}
				}
				queryParams.add(new BasicNameValuePair(a_val[0], a_val[1]));
			}
			urlPath = urlPath.substring(0, qa_offset);
		}

		// The path is kept as given and only query names and values are encoded. The built string
		// has no separate scheme or authority, so the path must already hold them for new URL to
		// accept it.
		Uri.Builder ub = new Uri.Builder().encodedPath(urlPath);
		for(NameValuePair param: queryParams) {
			ub.appendQueryParameter(param.getName(), param.getValue());
		}
		Uri uri = ub.build();

		URL url;
		final String uriString = uri.toString();
		try {
			url = new URL(uriString);
		} catch (final MalformedURLException e) {
			// Checked exceptions are rethrown unwrapped. execute catches every Exception, so there
			// they end in an assertion failure.
			throw sneakyThrow(e);
		}
		
		final HttpURLConnection connection;
		try {
			connection = (HttpURLConnection) url.openConnection();
		} catch (final IOException e) {
			throw sneakyThrow(e);
		}

		switch(method) {
		case GET:
			connection.setDoInput(true);
			connection.setDoOutput(false);
			break;
		case DELETE:
			// The status and an error body are read from the input side, which the JVM's
			// HttpURLConnection refuses to do when doInput is false.
			connection.setDoInput(true);
			connection.setDoOutput(false);
			break;
		case POST:
			connection.setDoInput(true);
			connection.setDoOutput(true);
			break;
		case PUT:
			connection.setDoInput(true);
			connection.setDoOutput(true);
			break;
		default:
			// Assert.fail throws, so an unsupported method never reaches setRequestMethod.
			Assert.fail("unsupported method");
		}

		try {
			// The enum name is sent as the HTTP verb, so the constants must match the verbs
			// exactly.
			connection.setRequestMethod(method.name());
		} catch (final ProtocolException e) {
			throw sneakyThrow(e);
		}

		configureHeaders(args, connection);
		return connection;
	}
	
	/**
	 * Returns the path of the request, which may include query parameters.
	 */
	protected String getUrlPath(RequestArgs args) {
		return args.getPathValue();
	}

	protected abstract List<NameValuePair> buildQueryParams(RequestArgs args);

	protected void configureHeaders(RequestArgs args,
			HttpURLConnection connection) {
		if(this.isGzipEnabled()) {
			connection.setRequestProperty("Accept-Encoding", "gzip");
		} else {
			// The header is set explicitly even when empty. On Android this stops
			// HttpURLConnection from adding gzip itself and decompressing transparently.
			connection.setRequestProperty("Accept-Encoding", "");
		}
	}
	
	/**
	 * @return true if gzip encoding should be requested
	 */
	protected boolean isGzipEnabled() {
		return false;
	}

	/**
	 * Use the results that were stored to memory
	 */
	@Override
	protected InputStream getResponseStream() {
		return inputBuffer;
	}

	@Override
	protected OutputStream getRequestStream() {
		return outputBuffer;
	}

	/**
	 * Rethrows the given exception unchanged without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is unchecked because of erasure, so the original exception is thrown as is. The
		// RuntimeException return type only lets callers write throw.
		throw (T) thrown;
	}
}
