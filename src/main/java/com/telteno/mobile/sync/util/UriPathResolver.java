/*
 * Resolves a URI to a file path, checking the file scheme first, then document URIs by provider
 * authority, then any other content URI. Every content case ends in queryDataColumn, which reads
 * the DATA column of the first matching row and closes its cursor.
 */
package com.telteno.mobile.sync.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Finds the file path behind a file, media, download or external storage document URI.
 */
public final class UriPathResolver {
	private UriPathResolver() {
	}

	/**
	 * The file path of the URI, or null when it has none.
	 */
	public static String getPath(Context context, Uri uri) {
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		// DocumentsContract needs API 19; a document URI from any other authority returns null
		// instead of falling through to the plain content query.
		if (Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(context, uri)) {
			String documentId = DocumentsContract.getDocumentId(uri);
			String authority = uri.getAuthority();
			if ("com.android.externalstorage.documents".equals(authority)) {
				// The limit of 2 keeps later colons in the path: "primary:DCIM/a:b.jpg" gives
				// "DCIM/a:b.jpg" under the external storage directory.
				String[] parts = documentId.split(":", 2);
				// Volumes other than primary get null.
				if ("primary".equalsIgnoreCase(parts[0]) && parts.length == 2) {
					return Environment.getExternalStorageDirectory() + "/" + parts[1];
				}
			} else if ("com.android.providers.downloads.documents".equals(authority)) {
				try {
					// A download document id must be a decimal number; any other id returns null.
					Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),
							Long.parseLong(documentId));
					return queryDataColumn(context, contentUri, null, null);
				} catch (NumberFormatException e) {
					return null;
				}
			} else if ("com.android.providers.media.documents".equals(authority)) {
				// "image:42" queries the Images table with _id = 42; other types give null.
				String[] parts = documentId.split(":", 2);
				Uri contentUri = null;
				if ("image".equals(parts[0])) {
					contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				} else if ("video".equals(parts[0])) {
					contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				} else if ("audio".equals(parts[0])) {
					contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				}
				if (contentUri != null && parts.length == 2) {
					return queryDataColumn(context, contentUri, "_id=?", new String[] { parts[1] });
				}
			}
			return null;
		}
		if ("content".equalsIgnoreCase(uri.getScheme())) {
			return queryDataColumn(context, uri, null, null);
		}
		return null;
	}

	private static String queryDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, selection,
					selectionArgs, null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
			}
		} catch (RuntimeException e) {
			Logger.debug("UriPathResolver", "No path for " + uri + ": " + e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}
}
