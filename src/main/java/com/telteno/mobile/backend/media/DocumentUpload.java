/*
 * Uploads a document addressed by a content URI. The total size is queried from the content
 * provider before the base command is built. The content stream is then opened once in the
 * constructor and handed to the base request through getStream. If opening fails, the error is
 * only logged and the stream stays null, which getUploadedBytes reports as 0 bytes.
 */
package com.telteno.mobile.backend.media;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.util.Logger;

import java.io.FileNotFoundException;
import java.io.IOException;

public class DocumentUpload extends UploadCommand {

	private static final String TAG = DocumentUpload.class.getSimpleName();
	private final ThrottledInputStream stream;
	private final Uri uri;

	public DocumentUpload(final String uploadId, final String dstPath, final Uri uri, final long startIndex, final long endIndex, final String digest, final TransferController progressListener) throws IOException {
		super(uploadId, dstPath, queryFileSize(uri), startIndex, endIndex, digest, progressListener);
		this.uri = uri;
		stream = openStream();
	}

	@Override
	protected final ThrottledInputStream getStream() {
		return stream;
	}

	private ThrottledInputStream openStream() {
		try {
			final Context context = SyncApplication.getAppContext();
			// The stream receives the start offset and content length that the UploadCommand
			// constructor computed for this chunk, so it can only be opened after super() has run.
			return new DocumentInputStream(this, context.getContentResolver().openInputStream(uri), startOffset, contentLength, progressListener);
		} catch (final FileNotFoundException ex) {
			Logger.error(TAG, "File not found at document input stream creation: " + ex.getMessage());
		} catch (final IOException ex) {
			Logger.error(TAG, "IOException at document input stream creation: " + ex.getMessage());
		}
		return null;
	}

	/**
	 * Reads the _size column of the first cursor row as a string and parses it. A URI that is not
	 * a document URI, an empty cursor or a null size all leave the default "0", so the result is
	 * 0.
	 */
	public static long queryFileSize(Uri uri) {
		final Context context = SyncApplication.getAppContext();
		long fileSize = 0;
		String sizeKey = "0";
		String sizeColumn = "_size";

		if(DocumentsContract.isDocumentUri(context, uri)) {
			Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
			try {
				if (cursor != null && cursor.moveToFirst()) {
					int index = cursor.getColumnIndex(sizeColumn);
					if (!cursor.isNull(index)) {
						sizeKey = cursor.getString(index);
					}
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		} else {
			com.telteno.mobile.sync.util.Logger.warn(TAG, "Selected Uri not pointing to a document.");
		}
		fileSize = Long.parseLong(sizeKey);
		return fileSize;
	}
}
