/*
 * Downloads an item from its downloadUrl field into a local file. The constructor opens a
 * progress-reporting file stream that also serves as the request's output stream and retry policy,
 * so cancelling stops the writer too. Before sending, configureHeaders resumes a partial file with
 * a Range header or deletes a file that already has the full size. No query parameters are added.
 */
package com.telteno.mobile.backend.media;

import com.telteno.mobile.backend.request.HttpUrlRequest;
import com.telteno.mobile.backend.request.RequestArgs;
import com.telteno.mobile.backend.request.RetryPolicy;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.ProgressListener;
import com.telteno.mobile.sync.util.ProgressFileOutputStream;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public final class ExternalFileDownloadRequest extends HttpUrlRequest {

	public ExternalFileDownloadRequest(final File targetFile,
									   final ContentMedia media,
									   ProgressListener progressCallback) {

		// Any failure opening the file, checked exceptions included, is rethrown unchanged through
		// sneakyThrow.
		try {

			targetFile_ 	= targetFile;
			media_          = media;
			progressCallback_ = progressCallback;

			fileWriter_ 	= new ProgressFileOutputStream(targetFile_, progressCallback_);

			Logger.debug(LOG_TAG, "ctor");

		} catch (Throwable t) {
			throw sneakyThrow(t);
		}

	}

	@Override
	public final OutputStream getRequestStream() {

		return fileWriter_;

	}

	@Override
	protected final RetryPolicy getRetryPolicy() {

		return fileWriter_;

	}

	@Override
	protected final void onCancelled() {

		// The base cancellation runs first, then the file writer is stopped.
		super.onCancelled();

		fileWriter_.cancel();

	}

	@Override
	protected final HttpURLConnection buildConnection(final RequestArgs args) {
		try {
			Logger.debug(LOG_TAG, "createHttpRequest");

			return (HttpURLConnection)(new URL(media_.downloadUrl).openConnection());
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	@Override
	protected final void configureHeaders(final RequestArgs args, final HttpURLConnection connection ) {
		Logger.debug(LOG_TAG, "addHttpRequestHeaders");

		// A resume example: 400 bytes on disk of a 1000-byte item sends "Range: bytes=400-",
		// asking only for the remaining 600 bytes.
		if (targetFile_.exists())
		{
			final long currentSize = targetFile_.length();

			if (currentSize < media_.size )
			{
				final String range = "bytes=" + currentSize + "-";

				connection.addRequestProperty("Range", range);

				Logger.debug(LOG_TAG, String.format("Resume downloading %s from range %s", media_.title, range));
			}
			else
			{
				// A file at or beyond the expected size is deleted and downloaded from the start;
				// a failed delete is only logged.
				Logger.debug(LOG_TAG, String.format("Overwriting previous download (%d downloaded out of %d)", currentSize, media_.size));
				if(!targetFile_.delete()) {
					Logger.debug(LOG_TAG, "Failed to delete temp download file.");
				}
			}
		}
	}

	@Override
	protected final List buildQueryParams(final RequestArgs args) {

		return new ArrayList();

	}

	@Override
	protected final void parseResponse(final HttpURLConnection connection) {

	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so the original Throwable propagates without a
		// throws clause.
		throw (T) thrown;
	}

	private final ProgressFileOutputStream fileWriter_;
	private final File targetFile_;
	private final ContentMedia media_;
    private final ProgressListener progressCallback_;

	private static final String LOG_TAG = ExternalFileDownloadRequest.class.getSimpleName();
}
