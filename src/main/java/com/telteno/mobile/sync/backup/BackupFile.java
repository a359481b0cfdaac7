package com.telteno.mobile.sync.backup;

import com.telteno.mobile.backend.media.ContentType;
import com.telteno.mobile.sync.backup.cache.PendingFile;
import com.telteno.mobile.sync.filetransfer.BackupUploadTask;
import com.telteno.mobile.sync.filetransfer.FileTransferTask;

/**
 * A file pending backup, as kept in the local cache.
 */
public final class BackupFile implements PendingFile {
  private final String localPath;
  private final String backupPath;
  private final ContentType category;
  private final String lastModified;
  private String checksum;
  private long size;
  private String uploadId;

  /**
   * Size starts at 0 and upload id at null until set.
   */
  private BackupFile(String localPath, String backupPath, ContentType category, String lastModified) {
    this.localPath = localPath;
    this.backupPath = backupPath;
    this.category = category;
    this.lastModified = lastModified;
    this.checksum = null;
  }

  /**
   * Constructs a file representation with a checksum and upload id.
   * The size is left unset.
   *
   * @param localPath Path of the file on the device
   * @param backupPath Path of the file in the backup folder on the server
   * @param type File category
   * @param lastModified Modification time in milliseconds, as a decimal string
   * @param checksum Calculated checksum for file verification
   * @param uploadId Id of a started upload, may be empty
   */
  public BackupFile(String localPath, String backupPath, ContentType type, String lastModified,
      String checksum, String uploadId) {
    this(localPath, backupPath, type, lastModified);
    this.checksum = checksum;
    this.uploadId = uploadId;
  }

  /**
   * Constructs a file representation with the given size and no checksum.
   *
   * @param localPath Path of the file on the device
   * @param backupPath Path of the file in the backup folder on the server
   * @param type File category
   * @param lastModified Modification time in milliseconds, as a decimal string
   * @param size File size
   */
  public BackupFile(String localPath, String backupPath, ContentType type, String lastModified, long size) {
    this(localPath, backupPath, type, lastModified);
    this.size = size;
  }

  @Override
  public final String getChecksum() {
    return checksum;
  }

  @Override
  public final void setChecksum(String checksum) {
    this.checksum = checksum;
  }

  @Override
  public final String getPath() {
    return localPath;
  }

  @Override
  public final String getBackupPath() {
    return backupPath;
  }

  @Override
  public final ContentType getCategory() {
    return category;
  }

  @Override
  public final String getLastModified() {
    return lastModified;
  }

  /**
   * Equality is by local path alone, against any PendingFile. With a null path it is never equal,
   * not even to itself.
   */
  @Override
  public final boolean equals(Object o) {
    if (o instanceof PendingFile) {
      String id = ((PendingFile) o).getPath();
      if (localPath != null) {
        return localPath.equals(id);
      } else {
        return false;
      }
    } else {
      return false;
    }
  }

  @Override
  public final int hashCode() {
    // A null path falls back to the identity hash, matching the identity-free equals above.
    if (localPath != null) {
      return localPath.hashCode();
    } else {
      return super.hashCode();
    }
  }

  public final void setSize(long size) {
    this.size = size;
  }

  @Override
  public final long getSize() {
    return size;
  }

  @Override
  public final FileTransferTask getTransferTask() {
    return BackupUploadTask.forBackupFile(this);
  }

  @Override
  public final String getUploadId() {
    // An empty upload id is reported as null.
    return uploadId == null || uploadId.length() == 0 ? null : uploadId;
  }
}
