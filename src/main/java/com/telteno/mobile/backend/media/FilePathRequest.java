package com.telteno.mobile.backend.media;

import android.net.Uri;

import com.telteno.mobile.backend.request.HttpMethod;

/**
 * Deletes one file: <code>DELETE v2/content&lt;key&gt;</code>.
 */
public final class FilePathRequest extends BaseRequest {

	/**
	 * @param path the file's key, e.g. "/me/files/Photos/a.jpg"
	 */
	public FilePathRequest(String path) {
		super(HttpMethod.DELETE, ServiceType.CONTENT, "content", "me", Uri.encode(path.substring("/me/".length()), "/"));
	}
}
