/*
 * Represents one remote file, folder or list entry, identified by an MD5 key of its path and
 * holding server attributes plus client-side state such as previews, audio info, user metadata
 * JSON and selection. Both constructors go through toUniqueKey, so a path outside the three
 * accepted prefixes fails construction. The classification helpers (isDeviceFolder, isFilterList,
 * isContainer) read type and path, and getDisplayTitle combines them with localized strings to
 * pick what a list shows. Type can change after construction through setFileInfo, so type checks
 * give different answers before and after file info is attached.
 */
package com.telteno.mobile.backend.media;

import android.content.Context;
import android.net.Uri;

import com.telteno.mobile.backend.devicefolder.DeviceFolder;
import com.telteno.mobile.backend.devicefolder.DevicePlatform;
import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.stream.AudioStream;
import com.telteno.mobile.sync.stream.StreamDetails;
import com.telteno.mobile.sync.stream.VideoStream;
import com.telteno.mobile.sync.util.FileUtil;
import com.telteno.mobile.sync.util.HashUtil;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.StringUtils;
import com.telteno.mobile.sync.util.SyncSettings;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import junit.framework.Assert;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentMedia implements Serializable {

    /**
     * A null path is rejected, and any other path must begin with /me/files/, /me/lists/ or
     * /locallist/, so "/me/files" without the trailing slash fails.
     */
    public static boolean isValidPath(String path) {
        return (path != null) && (path.startsWith(ME_FILES_PATH) || path.startsWith(ME_LISTS_PATH) || path.startsWith(LOCAL_LIST_PATH));
    }

    /**
     * The assertion throws before hashing when the path is invalid. The key hashes the exact path
     * string, so paths differing only by case or a trailing slash get different keys.
     */
    public static String toUniqueKey(String path) {
        Assert.assertTrue(isValidPath(path));
        return HashUtil.getStringMd5(path);
    }

    /**
     * Lightweight form: the title is the raw name, all three dates take the created value, size
     * and version are zero, and the type is fixed to FSIO_LIST.
     */
    public ContentMedia(String path, String name, Date created) {

        this.path = path;
        uniqueKey = toUniqueKey(this.path);

        this.name = name;
        this.title = name;
        this.createdDate = created;
        this.modifiedDate = created;
        this.accessedDate = created;
        this.hash = null;
        this.shareFlags = null;
        this.mimeType = null;
        this.etag = null;
        this.checksum = null;
        this.size = 0;
        this.versionId = 0L;

        this.visibility_ = Visibility.VISIBLE;
        parentSource_ = null;
        this.type = ContentType.FSIO_LIST;
    }

    /**
     * Full form: the title is derived from the name by StringUtils.toTitle, and a null type falls
     * back to FILE_UNKNOWN so later type.equals calls have a receiver.
     */
    public ContentMedia(String path, String name, Date created, Date modified, Date accessed,
            String hash, String[] shareFlags, String mimeType, ContentType type, String etag, String checksum, long size,
            long versionId) {

        this.path = path;
        this.uniqueKey = toUniqueKey(this.path);

        this.name = name;
        this.title = StringUtils.toTitle(name);
        this.createdDate = created;
        this.modifiedDate = modified;
        this.accessedDate = accessed;
        this.hash = hash;
        this.shareFlags = shareFlags;
        this.mimeType = mimeType;
        this.etag = etag;
        this.checksum = checksum;
        this.size = size;
        this.versionId = versionId;

        this.visibility_ = Visibility.VISIBLE;
        parentSource_ = null;

        if (type == null)
            this.type = ContentType.FILE_UNKNOWN;
        else
            this.type = type;
    }

    public final void setBaseTime(long t) {

        baseTime_ = t;
    }

    public final void setVersionTime(long t) {

        versionTime_ = t;

    }

    public final boolean isFilterList() {
        return type.equals(ContentType.FSIO_LIST) && FILTER_LIST_KEYS.contains(path);
    }

    /**
     * Prefers the version time and falls back to the base time; both start at -1, so the result is
     * -1 until a setter runs.
     */
    public final long getEffectiveTime() {

        if (versionTime_ != -1L)
            return versionTime_;

        return baseTime_;
    }

    /**
     * Two items are equal when they share the path key and the same version time, so two versions
     * of one file differ. hashCode uses only the key, which still gives equal items equal hashes.
     */
    @Override
    public boolean equals(Object container) {

        boolean equal = true;

        if (this != container) {

            if (!(container instanceof ContentMedia))
                equal = false;

            else {

                final ContentMedia that = (ContentMedia)container;
                equal = this.uniqueKey.equals(that.uniqueKey)
                    && (this.versionTime_ == that.versionTime_);

            }


        }

        return equal;
    }

    @Override
    public int hashCode() {
        return uniqueKey.hashCode();
    }

    public final boolean hasVersionTime() {

        return versionTime_ != -1L;

    }

    /**
     * The metadata value must be the string "true" in any case; any other value, a missing key or
     * unparsable metadata gives false.
     */
    public final boolean isBackupPoint() {

        return ((String)getMetadataValue("backup_point", "")).equalsIgnoreCase("true");

    }

    public final String getBackupPoint() {

        return (String)getMetadataValue("backup_point", "");

    }

    public final boolean isUploadsFolder() {

        // Matches only this device's Uploads folder, e.g. "/me/files/devices/Phone/Uploads" when
        // the device name is "Phone".
        String path = "/me/files/devices/" + SyncSettings.getDeviceName() + "/Uploads";
        if (path.equals(this.path))
            return true;
        else
            return false;
    }

    public final boolean isWebDevice() {
        String path = "/me/files/devices/Web";
        if (path.equals(this.path))
            return true;
        else
            return false;
    }

    /**
     * A device folder is a FOLDER whose path splits into exactly five parts with "devices" second
     * to last: "/me/files/devices/Phone" gives "", "me", "files", "devices", "Phone". A deeper
     * path such as ".../Phone/Uploads" gives six parts and does not count.
     */
    public final boolean isDeviceFolder() {

        boolean deviceFolder = false;
        if (type == ContentType.FOLDER) {
            String[] pathParts = path.split("/");
            if (pathParts.length == 5) {
                if (pathParts[pathParts.length - 2].equals("devices"))
                    deviceFolder = true;
            }
        }

        return deviceFolder;
    }

    public final boolean isPlainItem() {
        return !(isDeviceFolder() || isFilterList());
    }

    /**
     * Cases are tried in order and the first match wins: audio with artist and track, device
     * folders (web platform first), well-known subfolders of device folders, the three local
     * filter lists, and finally the stored title. A null item gives null.
     */
    public static String getDisplayTitle(Context context, ContentMedia item) {
        if (item == null)
            return null;
        else if (item.type == ContentType.MEDIA_AUDIO) {
            FileInfo audioMetadata = item.getFileInfo();
            if (audioMetadata != null && audioMetadata.artist != null && audioMetadata.trackTitle != null)
                return context.getString(R.string.ARTIST_TRACK, audioMetadata.artist,
                        audioMetadata.trackTitle);
            else
                return item.title;
        }
        else if (item.isDeviceFolder() && ((String) item.getMetadataValue("device_platform", "")).
                equalsIgnoreCase(DevicePlatform.contentportal.name())) {
            // The device_platform metadata marks the web device folder, which gets a fixed
            // localized title instead of its folder name.
            return context.getString(R.string.WEB_DEVICE_FOLDER_NAME_TITLE);
        }
        else if (item.isDeviceFolder()) {
            DeviceFolder df = item.getFolderInfo();
            if (df != null) {
                // A device folder whose data folder is "devices/Web" also shows the web title; any
                // other uses the name from its folder info.
                String dp = df.getDataFolder();
                if (dp.equals("devices/Web"))
                    return context.getString(R.string.WEB_DEVICE_FOLDER_NAME_TITLE);
                else
                    return df.getName();
            }
            else
                return item.title;
        }
        // Well-known subfolders of device folders
        else if (item.type == ContentType.FOLDER && (item.title.equals(FileUtil.getBackupFolderName()) || item.title.equals("Videos") || 
                item.title.equals("Uploads"))) {
            // For "/me/files/devices/Phone/Videos", removing "/Videos" leaves
            // "/me/files/devices/Phone", whose last separator is at index 17.
            String parentPath = item.path.replace("/" + item.title, "");
            int sepIndex = parentPath.lastIndexOf("/");
            String basePath = null;
            // The fixed offsets skip "/me/files/" (10 characters), or the first 7 characters
            // otherwise, so substring(10, 17) of the example gives "devices". Math.min keeps the
            // start from passing the separator on short paths.
            if(parentPath.startsWith("/me"))
                basePath = parentPath.substring(Math.min(10, sepIndex), sepIndex);
            else
                basePath = parentPath.substring(Math.min(7, sepIndex), sepIndex);
            String subString = parentPath.substring(sepIndex);
            // Folders not directly under a devices folder, or belonging to the web device, keep
            // their plain title.
            if(!basePath.equals("devices") || subString.equalsIgnoreCase("web") || item.devicePath.equals("devices/Web")) {
                return item.title;
            }
            // Each well-known name maps to a localized label; the three branches cover every title
            // the enclosing condition admits.
            String filterName = "";
            if (item.title.equals(FileUtil.getBackupFolderName())) {
                filterName = context.getString(R.string.FOLDER_NAME_FOR_PHOTOS);
            }
            else if(item.title.equals("Videos")) {
                filterName = context.getString(R.string.FOLDER_NAME_FOR_VIDEOS);
            }
            else if(item.title.equals("Uploads")) {
                filterName = context.getString(R.string.FOLDER_NAME_FOR_UPLOADS);
            }
            return filterName;
        }
        else if (FILTER_LIST_KEYS.contains(item.path)) {
            // Each known list key maps to its localized filter title.
            if (item.path.equals(FAVORITES_LIST_KEY))
                return context.getString(R.string.FILTERS_SELECT_FAVORITES_TITLE);
            else if (item.path.equals(SHARED_LIST_KEY))
                return context.getString(R.string.FILTERS_SELECT_SHARED_TITLE);
            else if (item.path.equals(AVAILABLE_OFFLINE_LIST_KEY))
                return context.getString(R.string.FILTERS_SELECT_LOCALS_TITLE);
            else {
                Assert.assertTrue(false);
                Logger.error(LOG_TAG, "Unknown static fsio list key: " + item.path);
            }
        }
        return item.title;
    }

    public final void setVisibility(Visibility visibility) {
        this.visibility_ = visibility;
    }

    /**
     * Both HIDDEN and HIDDEN_INHERITED count as hidden.
     */
    public final boolean isHidden() {
        return visibility_ != Visibility.VISIBLE;
    }

    public final boolean hasShareFlag() {
        // Only the first flag is checked: a null or empty array, or a first flag of "0", means not
        // shared.
        return (shareFlags != null) && (shareFlags.length > 0) && (!shareFlags[0].equalsIgnoreCase("0"));
    }

    public final String getFullPath() {

        String fullPath;
        // Paths without the /me prefix get it, e.g. "/locallist/favorites" becomes
        // "/me/locallist/favorites".
        if (!path.startsWith("/me"))
            fullPath = "/me" + path;
        else
            fullPath = path;

        return fullPath;

    }

    public final void setFileInfo(FileInfo fileInfo) {
        fileInfo_ = fileInfo;
        // The file info overrides the item type only when it carries a concrete type, so a null or
        // FILE_UNKNOWN info type keeps the type set at construction.
        if (fileInfo_ != null && fileInfo_.type != null && fileInfo_.type != ContentType.FILE_UNKNOWN) {
            this.type = fileInfo_.type;
        }
    }

    /**
     * The expiry is compared with the wall clock in refreshMetadataIfStale.
     */
    public final void setMetadataState(int state, long expiration) {
        metadataExpiry = expiration;
        revision = state;
    }

    public final FileInfo getFileInfo() {
        return fileInfo_;
    }

    public final String getUserMetadata() {
        return userMetadata_;
    }

    /**
     * Parses the metadata JSON on every call; any exception during parsing, or a missing key,
     * returns the default.
     */
    private Object getMetadataValue(String key, Object defaultValue) {

        Object value = defaultValue;
        try {
            JSONObject userMetadata = new JSONObject(userMetadata_);
            if (userMetadata.has(key)) {
                value = userMetadata.opt(key);
            }
        } catch(Exception e) {
            // missing or malformed metadata: keep the default
        }
        return value;
    }

    public final void setUserMetadata(String userMetadata) {
        this.userMetadata_ = userMetadata;
    }

    public final void setSelected(boolean selected) {
        this.selected = selected;
    }

    public final boolean hasPreview() {
        return smallPreview_ != null || mediumPreview_ != null;
    }

    /**
     * Reads "starred" as a string and matches "true" in any case; invalid JSON is logged and
     * treated as not starred.
     */
    public final boolean isStarred() {
        boolean starred = false;
        if(userMetadata_ != null && userMetadata_.length() > 0) {
            try {
                JSONObject root = new JSONObject(userMetadata_);
                if (root.has("starred")) {
                    String starredValue = root.getString("starred");
                    if (starredValue.equalsIgnoreCase("true")) {
                        starred = true;
                    }
                }
            } catch (JSONException e) {
                Logger.warn("ContentMedia", "invalid user metadata");
            }
        }
        return starred;
    }

    public final boolean isSelected() {
        return selected;
    }

    public final String getStreamUrl() {

        String streamUrl = null;

        // Video items pick from the list with the video selector and every other type with the
        // audio selector. A null or empty list, or no suitable match, returns null.
        if (streamUrls != null && streamUrls.size() > 0) {

            StreamDetails streamDetails = null;

            if (type == ContentType.MEDIA_VIDEO) {

                streamDetails = VideoStream.selectVideoStream(streamUrls);

            } else {

                streamDetails = AudioStream.selectAudioStream(streamUrls);

            }

            if (streamDetails == null) {

                Logger.info(LOG_TAG, "Didn't find suitable stream URL for file [key]: " + path);

            } else {

                streamUrl = streamDetails.getUrl();
                Logger.info(LOG_TAG, "Found a stream URL for file [key]: " + path);

            }

        }

        return streamUrl;

    }

    /**
     * The full path is URL-encoded with "/" kept literal, so "/me/files/a b.txt" becomes
     * "/me/files/a%20b.txt", and the item's version id is passed as a query parameter.
     */
    public final String getDownloadUrl() {

        // NOTE! /path endcoded to preserve non-ASCII chars.

        return SyncApplication.getHostFsioData() + "/v2/data" + Uri.encode(getFullPath(), "/") + "?version_id=" + versionId;

    }

    public final void setPreviews(PreviewSize small, PreviewSize medium) {
        smallPreview_ = small;
        mediumPreview_ = medium;
    }

    public final PreviewSize getSmallPreview() {
        return smallPreview_;
    }

    public final PreviewSize getMediumPreview() {
        return mediumPreview_;
    }

    public final void setLargePreview(PreviewSize large) {
        largePreview_ = large;
    }
    public final PreviewSize getLargePreview() {
        return largePreview_;
    }

    public final void setPosition(int pos) {
        this.position = pos;
    }

    public final int getPosition() {
        return position;
    }

    public final void refreshMetadataIfStale() {

        // Only items with fetchState 0 and a non-empty name are checked. An expired item asks the
        // sync manager for fresh metadata by path; otherwise the remaining wait is only logged.
        if (fetchState == 0 && name.length() > 0) {
            final long now = System.currentTimeMillis();
            if (metadataExpiry < now) {
                Logger.debug(LOG_TAG, name + " metadata is out of date. Fetch now");
                SyncApplication.getSyncManager().requestMetadata(path);
            } else {
                Logger.debug(LOG_TAG, name + "metadata is out of date. Update attempt after " + (metadataExpiry - now) / 1000 + " seconds.");
            }
        }
    }

    /**
     * Folders and lists report the container marker 2 instead of a count, and other items return
     * displayMode.
     */
    public final int getChildCount() {

        return ((type.equals(ContentType.FOLDER) || type.equals(ContentType.FSIO_LIST)) ?
                CHILD_COUNT_CONTAINER : this.displayMode);
    }

    /**
     * An item also counts as a container when its displayMode equals the marker, whatever its
     * type.
     */
    public final boolean isContainer() {

        boolean isContainer = type.equals(ContentType.FOLDER) ||
                type.equals(ContentType.FSIO_LIST) || displayMode == CHILD_COUNT_CONTAINER;

        return isContainer;
    }

    public final boolean isFolder() {

        return type.equals(ContentType.FOLDER);
    }

    public final boolean isFsioList() {

        return type.equals(ContentType.FSIO_LIST);
    }

    public final DeviceFolder getFolderInfo() {
        return folderInfo;
    }

    public final boolean isDocumentType() {
        return ContentType.isDocument(type);
    }

    /**
     * Mutable because setFileInfo may refine it after construction.
     */
    public ContentType type;

    /**
     * MD5 of path, and the identity used by equals and hashCode.
     */
    public final String uniqueKey;
    public final String path;

    public final String name; //file/folder name
    public final String title;

    public final Date createdDate;
    public final Date modifiedDate;
    public final Date accessedDate;

    public final String hash;

    public final String[] shareFlags;
    public final String mimeType;

    public final String etag;
    public final String checksum;

    public final long size;

    public final long versionId;

    // Known FSIO default lists
    private static final String FAVORITES_LIST_KEY = "/locallist/favorites";
    private static final String AVAILABLE_OFFLINE_LIST_KEY = "/locallist/offline";
    private static final String SHARED_LIST_KEY = "/locallist/shared";
    /**
     * The three local filter lists, which isFilterList and getDisplayTitle look paths up in.
     */
    private static final Set FILTER_LIST_KEYS = new HashSet(Arrays.asList(FAVORITES_LIST_KEY,
            AVAILABLE_OFFLINE_LIST_KEY, SHARED_LIST_KEY));

    public List streamUrls;

    public String downloadUrl;

    public PreviewSize smallPreview_;
    public PreviewSize mediumPreview_;
    public PreviewSize largePreview_;
    private FileInfo fileInfo_;
    public DeviceFolder folderInfo;
    public List thumbnailUrls;
    private String userMetadata_;
    public long metadataExpiry;
    public int position;

    public int displayMode;
    public int fetchState;
    public int revision;
    public boolean selected;
    public String devicePath;

    /**
     * -1 means unset, which getEffectiveTime and hasVersionTime test for.
     */
    private long baseTime_    = -1;
    private long versionTime_ = -1;

    public Visibility visibility_;

    /**
     * Both constructors set this to null.
     */
    public final String parentSource_;

    /**
     * Marker value shared by getChildCount and isContainer to flag containers.
     */
    private static final int CHILD_COUNT_CONTAINER = 2;

    private static final String LOCAL_LIST_PATH = "/locallist/";
    private static final String ME_LISTS_PATH = "/me/lists/";
    private static final String ME_FILES_PATH = "/me/files/";

    private static final String LOG_TAG = ContentMedia.class.getSimpleName();

}
