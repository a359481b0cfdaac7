/*
 * Holds one device folder as the device list returns it: its identity, type, data folder, device
 * metadata, and the counts and last-sync strings for files, contacts and messages. The constructor
 * sets the identity fields and derives the folder type and encoded key from them. The parser fills
 * in the remaining values afterwards through the setters. Instances are Serializable.
 */
package com.telteno.mobile.backend.devicefolder;

import android.content.Context;

import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.util.StringUtils;

import java.io.Serializable;

public final class DeviceFolder implements Serializable {
    private String dataFolder;
    private String category, platformName, model;
    private DevicePlatform platform;
    private String name;
    private String key;
    private String lastSeen;
    private String type;
    private FolderType folderType;
    private int visibleFileCount, fileUsage;
    private String lastSyncFiles;

    private int visibleContactCount;
    /**
     * These stay null unless the parser finds a non-empty value.
     */
    private String lastSyncContacts=null;

    private int visibleMessageCount;
    private String lastSyncMessages=null;

    /**
     * Computed once in the constructor from key, which has no setter, so the two stay in step.
     */
    private final String encodedKey;

    public final String getEncodedKey() {
        return encodedKey;
    }

    public DeviceFolder(String key, String name, String type, String dataFolder, String lastSeen) {
        this.dataFolder = dataFolder;
        this.name = name;
        this.key = key;
        this.lastSeen = lastSeen;
        this.type = type;
        // Parsed from the raw type string. An unrecognised or null type gives FolderType.unknown,
        // while getType still returns the raw string.
        this.folderType = FolderType.parse(this.type);
        encodedKey=StringUtils.encode(key);
    }

    public final void setVisibleFileCount(int currentCount) {
        visibleFileCount = currentCount;
    }

    public final void setFileUsage(int usage) {
        fileUsage = usage;
    }

    public final void setLastSyncFiles(String syncDate) {
        lastSyncFiles = syncDate;
    }

    public final int getVisibleContactCount() {
        return visibleContactCount;
    }

    public final void setVisibleContactCount(int count) {
        visibleContactCount = count;
    }

    public final String getLastSyncContacts() {
        return lastSyncContacts;
    }

    public final void setLastSyncContacts(String syncDate) {
        lastSyncContacts = syncDate;
    }

    public final int getVisibleMessageCount() {
        return visibleMessageCount;
    }

    public final void setVisibleMessageCount(int count) {
        visibleMessageCount = count;
    }

    public final String getLastSyncMessages() {
        return lastSyncMessages;
    }

    public final void setLastSyncMessages(String syncDate) {
        lastSyncMessages = syncDate;
    }

    public final String getCategory() {
        return category;
    }

    public final void setCategory(String category) {
        this.category = category;
    }

    public final DevicePlatform getPlatform() {
        return this.platform;
    }

    public final String getPlatformName() {
        return this.platformName;
    }

    public final void setPlatform(String platform) {
        // Keeps both the raw platform string and its parsed enum. "Android" parses to android;
        // anything unrecognised parses to unknown.
        this.platformName = platform;
        this.platform=DevicePlatform.parse(platform);
    }

    public final String getModel() {
        return model;
    }

    public final void setModel(String model) {
        this.model = model;
    }

    public final String getDataFolder() {
        return dataFolder;
    }

    /**
     * A data folder of "abc" gives "/me/files/abc"; a null one gives "/me/files/null".
     */
    public final String getFilesPath() {
        return "/me/files/" + dataFolder;
    }

    public final String getName() {
        return name;
    }

    /**
     * Only the exact name "Web" is replaced by the localized title. name must not be null, or this
     * throws.
     */
    public final String getDisplayName(Context context) {
        return name.equals("Web") ? context.getString(R.string.WEB_DEVICE_FOLDER_NAME_TITLE) : name;
    }

    public final String getKey() {
        return key;
    }

    public final String getType() {
        return type;
    }

    public final FolderType getFolderType() {
        return folderType;
    }

	/**
	 * True only when the parsed type is cloud, for example for a type string of "Cloud".
	 */
	public final boolean isCloudFolder() {
	    return FolderType.cloud == folderType;
	}
}
