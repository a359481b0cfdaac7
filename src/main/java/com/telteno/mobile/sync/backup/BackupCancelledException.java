/*
 * Checked I/O exception that CancelableBackupTask.checkCancelled throws once its task is
 * cancelled.
 */
package com.telteno.mobile.sync.backup;

import java.io.IOException;

public final class BackupCancelledException extends IOException {
}
