/*
 * Builds the metadata JSON sent with device create and update requests, adding only the fields
 * that are non-null. The no-argument form describes this device: Android, tablet or mobile
 * according to the application's tablet check, and the build model.
 */
package com.telteno.mobile.backend.devicefolder;

import android.os.Build;

import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceFolderMetadata {
	/**
	 * getJson hands out this same object, so changes made through it change this metadata.
	 */
	private final JSONObject json=new JSONObject();

	public DeviceFolderMetadata() {
		this(DevicePlatform.android, 
			 ((SyncApplication)SyncApplication.getAppContext()).isTablet() ? DeviceCategory.tablet : DeviceCategory.mobile,
			 Build.MODEL,
			 null, null);
	}

	public DeviceFolderMetadata(DevicePlatform platform, DeviceCategory category, String model, String lastSyncMessages, String lastSyncContacts) {
		try {
			if (platform != null) json.put("platform", platform);
			if (category != null) json.put("category", category);
			if (model != null) json.put("model", model);
			if (lastSyncMessages != null) json.put("last_sync_messages", lastSyncMessages);
			if (lastSyncContacts != null) json.put("last_sync_contacts", lastSyncContacts);
		} catch (JSONException e) {
			Logger.e("DeviceFolderMetadata","couldn't create metadata");
		}
	}

	public final JSONObject getJson() {
		return json;
	}
}
