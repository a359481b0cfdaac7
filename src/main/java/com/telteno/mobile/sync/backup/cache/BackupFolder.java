/*
 * Describes one backup root directory: its path, a filter of accepted content categories, and a
 * flag that adds " (ext)" to the folder name. It maps a file below the root to a remote target
 * path made of the backup root, a category folder and the root's last path segment.
 */
package com.telteno.mobile.sync.backup.cache;

import com.telteno.mobile.backend.media.ContentType;
import com.telteno.mobile.sync.util.FileUtil;
import com.telteno.mobile.sync.util.SyncSettings;

import java.io.File;

public final class BackupFolder {
    private final String path;
    private final FileTypeFilter filter;
    private boolean appendExtMarker;

    public BackupFolder(String pPath) {
        path = pPath;
        filter = new FileTypeFilter();
        appendExtMarker = false;
    }

    public final String getPath() {
        return path;
    }

    /**
     * Builds backup root, category folder, the last segment of this folder's path, then the file's
     * path relative to this folder. Example: root "Backup", path "/sdcard/DCIM", video
     * "/sdcard/DCIM/a/x.mp4" gives "/Backup/Videos/DCIM/a/x.mp4". Types other than image and video
     * get no category folder. pFile must lie under path, because the substring cuts off
     * path.length() characters.
     */
    public final String buildTargetPath(final File pFile, final ContentType pType) {
        StringBuilder sb = new StringBuilder();

        if (pType == ContentType.MEDIA_IMAGE) {
            sb.append(FileUtil.getBackupFolderName()).append("/");
        } else if (pType == ContentType.MEDIA_VIDEO) {
            sb.append("Videos").append("/");
        }

        // split drops trailing empty strings, so "/sdcard/DCIM/" still yields "DCIM" as the last
        // segment.
        String[] parts = path.split("/");
        String subPath = parts[parts.length - 1];
        sb.append(appendExtMarker ? subPath + " (ext)" : subPath).
                append(pFile.getPath().substring(path.length()));

        String path = sb.toString();

        String backupDir = SyncSettings.getBackupRoot();
        // Makes sure the result has a leading slash even when the stored root is relative.
        if (!backupDir.startsWith("/")) {
            backupDir = "/" + backupDir;
        }
        return backupDir + "/" + path;
    }

    public final boolean isAppendExtMarker() {
        return appendExtMarker;
    }

    public final void setAppendExtMarker(boolean appendExtMarker) {
        this.appendExtMarker = appendExtMarker;
    }

    public final boolean matches(final File pFile) {
        String name = pFile.getName();
        return filter.accepts(name);
    }

    /**
     * Returns FILE_UNKNOWN when no added category's extension rule matches the name.
     */
    public final ContentType getCategory(final File pFile) {
        String name = pFile.getName();
        return filter.categoryOf(name);
    }

    public final void addCategory(ContentType pCategory) {
        filter.addFilter(pCategory);
    }
}
