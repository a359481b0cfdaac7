/*
 * Describes a file queued for backup: its local and target paths, media type, modification time,
 * size, upload id and a settable checksum.
 */
package com.telteno.mobile.sync.backup.cache;

import com.telteno.mobile.backend.media.ContentType;

public abstract interface PendingFile extends BackupItem {
	public String getChecksum();

	public void setChecksum(String paramString);

	public String getPath();

	public String getBackupPath();

	public ContentType getCategory();

	public String getLastModified();

	public long getSize();

	public String getUploadId();
}
