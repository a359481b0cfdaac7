package com.telteno.mobile.sync.backup;

import com.telteno.mobile.backend.media.ContentType;
import com.telteno.mobile.sync.backup.cache.PendingFile;
import com.telteno.mobile.sync.filetransfer.BackupUploadTask;
import com.telteno.mobile.sync.filetransfer.FileTransferTask;

/**
 * A file pending backup, as kept in the local cache.
 */
public final class BackupFile implements PendingFile {
  private final String fileId;
  private final String path;
  private final ContentType category;
  private final String name;
  private String checksum;
  private long size;
  private String displayName;

  /**
   * Size starts at 0 and display name at null until set.
   */
  private BackupFile(String cloudId, String path, ContentType category, String name) {
    this.fileId = cloudId;
    this.path = path;
    this.category = category;
    this.name = name;
    this.checksum = null;
  }

  /**
   * Constructs a file representation with a checksum and display name.
   * The size is left unset.
   *
   * @param fileId File's storage ID
   * @param path File path
   * @param type File category
   * @param fileName Filename or metadata item name
   * @param checksum Calculated checksum for file verification
   * @param displayName Name to show, may be empty
   */
  public BackupFile(String fileId, String path, ContentType type, String fileName,
      String checksum, String displayName) {
    this(fileId, path, type, fileName);
    this.checksum = checksum;
    this.displayName = displayName;
  }

  /**
   * Constructs a file representation with the given size and no checksum.
   *
   * @param fileId File's storage ID
   * @param path File, secure metadata item or blob key path
   * @param type File category
   * @param fileName File or metadata item name
   * @param size File size
   */
  public BackupFile(String fileId, String path, ContentType type, String fileName, long size) {
    this(fileId, path, type, fileName);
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
  public final String getFileId() {
    return fileId;
  }

  @Override
  public final String getPath() {
    return path;
  }

  @Override
  public final ContentType getCategory() {
    return category;
  }

  @Override
  public final String getName() {
    return name;
  }

  /**
   * Equality is by file ID alone, against any PendingFile. With a null ID it is never equal, not
   * even to itself.
   */
  @Override
  public final boolean equals(Object o) {
    if (o instanceof PendingFile) {
      String id = ((PendingFile) o).getFileId();
      if (fileId != null) {
        return fileId.equals(id);
      } else {
        return false;
      }
    } else {
      return false;
    }
  }

  @Override
  public final int hashCode() {
    // A null ID falls back to the identity hash, matching the identity-free equals above.
    if (fileId != null) {
      return fileId.hashCode();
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
  public final String getDisplayName() {
    // An empty display name is reported as null.
    return displayName == null || displayName.length() == 0 ? null : displayName;
  }
}
