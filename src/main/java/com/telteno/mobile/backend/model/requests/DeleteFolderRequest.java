package com.telteno.mobile.backend.model.requests;

import com.telteno.mobile.backend.media.BaseRequest;
import com.telteno.mobile.backend.media.ServiceType;
import com.telteno.mobile.backend.request.HttpMethod;

/**
 * Deletes the text messages a device backed up:
 * <code>DELETE v2/content/me/devices/&lt;encoded device key&gt;/messages</code>.
 */
public final class DeleteFolderRequest extends BaseRequest {

	public DeleteFolderRequest(String encodedDeviceKey) {
		super(HttpMethod.DELETE, ServiceType.CONTENT, "content", "me", "devices/" + encodedDeviceKey + "/messages");
	}
}
