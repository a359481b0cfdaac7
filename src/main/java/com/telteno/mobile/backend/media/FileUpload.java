/*
 * Uploads a local file. Its length becomes the total size, and a FileUploadStream over the file is
 * opened once in the constructor and returned by getStream. When the file cannot be opened, the
 * error is logged and the stream is null, which getUploadedBytes reports as 0 bytes.
 */
package com.telteno.mobile.backend.media;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import com.telteno.mobile.sync.util.Logger;

public class FileUpload extends UploadCommand {

	private static final String TAG = FileUpload.class.getSimpleName();
	private final ThrottledInputStream stream;
	private final File file;

	public FileUpload(final String uploadId, final String dstPath, final File localFile, final long startIndex, final long endIndex, final String digest, final TransferController progressListener) throws IOException {
		super(uploadId, dstPath, localFile.length(), startIndex, endIndex, digest, progressListener);
		file = localFile;
		stream = openStream();
	}

	@Override
	protected final ThrottledInputStream getStream() {
		return stream;
	}

	private ThrottledInputStream openStream() {
		try {
			// Uses the startOffset and contentLength that UploadCommand computed for this chunk.
			return new FileUploadStream(this, new FileInputStream(file), startOffset, contentLength, progressListener);
		} catch (final FileNotFoundException ex) {
			Logger.error(TAG, "File not found at file input stream creation: " + ex.getMessage());
		} catch (final IOException ex) {
			Logger.error(TAG, "IOException at file input stream creation: " + ex.getMessage());
		}
		return null;
	}
}
