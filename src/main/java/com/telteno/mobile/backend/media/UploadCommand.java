/*
 * Base class for chunked uploads, sent as a PUT to the data service at files plus the URI-encoded
 * destination path. The constructor works out the chunk's Content-Range and body length from the
 * total size and offsets. configureHeaders sends the range, upload id and digest; buildConnection
 * fixes the streaming length; and a 204 response supplies the upload id that later chunks need.
 * Subclasses provide the throttled source stream, which also serves as the retry policy and the
 * source of the uploaded-byte count.
 */
package com.telteno.mobile.backend.media;

import android.net.Uri;

import com.telteno.mobile.backend.request.HttpMethod;
import com.telteno.mobile.backend.request.RequestArgs;
import com.telteno.mobile.backend.request.RetryPolicy;
import com.telteno.mobile.sync.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import junit.framework.Assert;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class UploadCommand extends BaseRequest {

	private static final String TAG = UploadCommand.class.getSimpleName();

	private String key;
	private String objectType;
	private String sha256;
	private long versionId;
	protected final TransferController progressListener;
	private final String contentRange;
	private final long totalSize;
	protected final long startOffset;
	private final long endOffset;
	protected final long contentLength;
	private final String digest;
	private String uploadId;

	public UploadCommand(final String uploadId, final String dstPath, final long totalSize, final long startOffset, final long endOffset, final String digest, final TransferController progressListener) {
		super(HttpMethod.PUT, ServiceType.DATA, "data", "me", "files" + Uri.encode(dstPath, "/"));
		Assert.assertTrue(startOffset <= endOffset);
		this.uploadId = uploadId;
		this.startOffset = startOffset;
		this.digest = digest;
		this.totalSize = totalSize;
		// A one-byte file is always sent as bytes 0-0/1 with a one-byte body, whatever offsets
		// were passed in.
		if (this.totalSize == 1) {
			contentRange = "bytes 0-0/1";
			this.endOffset = 1;
			contentLength = 1;
		} else if (this.totalSize > 0) {
			this.endOffset = endOffset;
			Assert.assertTrue(startOffset <= this.endOffset);
			// Only the digest chunk (offsets 0-0 with the digest) has an empty body, though the range
			// header still lists it.
			if (this.endOffset == 0 && digest != null) {
				contentLength = 0;
			} else {
				// Ranges are inclusive: for example, start 0 and end 499 of a 1000-byte file give
				// a length of 500 and the range bytes 0-499/1000.
				contentLength = (this.endOffset - startOffset) + 1;
			}
			contentRange = "bytes " + this.startOffset + "-" + this.endOffset + "/" + this.totalSize;
		} else {
			// A total size of 0 or less sends no range header and an empty body.
			this.endOffset = endOffset;
			contentLength = 0;
			contentRange = null;
		}
		// A chunk that starts past offset 0 needs the upload id from an earlier 204 response; a
		// missing id is only logged here.
		if (startOffset > 0 && this.uploadId == null) {
			final String msg = "uploadid null, but trying to continue, start: " + startOffset + ", end: " + this.endOffset;
			Logger.error(TAG, msg);
		}
		this.progressListener = progressListener;
	}

	@Override
	public final void onResponseReceived(final HttpURLConnection connection) {
		if (connection != null) {
			if (getResponseCode() == 204) {
				uploadId = connection.getHeaderField("x-upload-id");
			}
		}
	}

	@Override
	public final HttpURLConnection buildConnection(final RequestArgs args) {
		final HttpURLConnection connection = super.buildConnection(args);
		Logger.debug(TAG, "mContentLength: " + contentLength);
		// Fixed-length streaming is set only for a non-empty body, so the digest chunk and empty
		// uploads keep the default mode.
		if (contentLength > 0) {
			connection.setFixedLengthStreamingMode((int)contentLength);
		}
		return connection;
	}

	@Override
	protected final int nextRetryCount() {
		return 0;
	}

	@Override
	protected final InputStream getResponseStream() {
		return getStream();
	}

	protected abstract ThrottledInputStream getStream();

	@Override
	public final void configureHeaders(final RequestArgs args, final HttpURLConnection connection) {
		super.configureHeaders(args, connection);
		if (contentRange != null) {
			connection.setRequestProperty("content-range", contentRange);
		}
		if (startOffset > 0) {
			// Continuation chunks name the upload they extend; the first chunk has no id to send
			// yet.
			connection.setRequestProperty("x-upload-id", uploadId);
		}
		if (startOffset == 0 && digest != null) {
			Logger.debug(TAG, "adding digest: " + digest);
			connection.setRequestProperty("x-digest", digest);
		}
	}

	@Override
	public final RetryPolicy getRetryPolicy() {
		return getStream();
	}

	public final long getUploadedBytes() {
		final ThrottledInputStream stream =	getStream();
		return stream == null ? 0 : stream.getBytesRead();
	}

	public final long getVersionId() {
		return versionId;
	}

	public final String getSha256() {
		return sha256;
	}

	public final String getUploadId() {
		return uploadId;
	}

	public final long getTotalSize() {
		return totalSize;
	}

	public final boolean isDuplicate() {
		// A successful 200 instead of a 204 means the server already holds the content. This
		// returns true for any such chunk, but logs only for the digest chunk.
		if (isSuccessful() && getResponseCode() == 200) {
			// server responded with ok, instead of no content -> duplicate upload detected
			if (startOffset == 0 && digest != null) {
				Logger.debug(TAG, "duplicate found from server, no need to continue.");
			}
			return true;
		}
		return false;
	}

	@Override
	protected final void parseResponse(final JSONObject json) throws IOException, JSONException {
		// Each of these keys is required; a missing one throws JSONException before the base
		// parser runs.
		sha256 = json.getString("sha256");
		key = json.getString("key");
		objectType = json.getString("object_type");
		versionId = json.getLong("version_id");
		super.parseResponse(json);
	}

}
