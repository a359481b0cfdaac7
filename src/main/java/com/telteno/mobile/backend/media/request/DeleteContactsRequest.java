package com.telteno.mobile.backend.media.request;

import com.telteno.mobile.backend.media.ServiceType;
import com.telteno.mobile.backend.request.HttpMethod;

/**
 * Deletes the contacts a device backed up:
 * <code>DELETE v2/content/me/devices/&lt;encoded device key&gt;/contacts</code>.
 */
public final class DeleteContactsRequest extends com.telteno.mobile.backend.media.BaseRequest {

	public DeleteContactsRequest(String encodedDeviceKey) {
		super(HttpMethod.DELETE, ServiceType.CONTENT, "content", "me", "devices/" + encodedDeviceKey + "/contacts");
	}
}
