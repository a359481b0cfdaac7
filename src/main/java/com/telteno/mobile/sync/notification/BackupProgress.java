/*
 * Extends ProgressTracker for backup runs by seeding the files, SMS and contacts queues with the
 * pending counts reported by the cache and database managers. It also keeps a byte total, so that
 * file backup can be shown as a byte percentage. reset creates the queues and the starting byte
 * total, updateQueueCounts later refreshes both in place, and getBytesPercentage reads them
 * together with the pending bytes the cache manager holds.
 */
package com.telteno.mobile.sync.notification;

import com.telteno.mobile.sync.backup.cache.BackupCacheManager;
import com.telteno.mobile.sync.backup.contacts.ContactBackupDBManager;
import com.telteno.mobile.sync.backup.sms.SmsDbManager;
import com.telteno.mobile.sync.util.Logger;

public final class BackupProgress extends ProgressTracker {

    private long totalBytes;
    private long doneBytes;

    /**
     * Refreshes only the items-left count of each queue already in the map, leaving done and
     * failed counts alone, so a queue's full size becomes the new pending count plus what has
     * finished. Queues absent from the map stay absent, and no listener is notified.
     */
    public final void updateQueueCounts() {
        QueueProgress filesQueue = (QueueProgress) queues.get(SyncState.BACKING_UP_FILES);
        if (filesQueue != null) {
            filesQueue.totalCount = (int) BackupCacheManager.getCountOfFilesNeedingBackup();
        }
        QueueProgress smsQueue = (QueueProgress) queues.get(SyncState.BACKING_UP_SMS);
        if (smsQueue != null) {
            smsQueue.totalCount = (int) SmsDbManager.countPendingSync();
        }
        QueueProgress contactsQueue = (QueueProgress) queues.get(SyncState.BACKING_UP_CONTACTS);
        if (contactsQueue != null) {
            contactsQueue.totalCount = (int) ContactBackupDBManager.countPendingSync();
        }

        // The total bytes include the bytes already counted as pending
        totalBytes = BackupCacheManager.getAmountOfBytesNeedingBackup() + BackupCacheManager.getPendingBytes();
    }


    @Override
    public final void reset() {
        // super.reset replaces the map and returns to IDLE; its listener notice is posted, so it
        // runs after this method has put the three fresh queues in place.
        super.reset();
        QueueProgress filesQueue = new QueueProgress(this, (int) BackupCacheManager.getCountOfFilesNeedingBackup());
        QueueProgress smsQueue = new QueueProgress(this, (int) SmsDbManager.countPendingSync());
        QueueProgress contactsQueue = new QueueProgress(this, (int) ContactBackupDBManager.countPendingSync());
        queues.put(SyncState.BACKING_UP_FILES, filesQueue);
        queues.put(SyncState.BACKING_UP_SMS, smsQueue);
        queues.put(SyncState.BACKING_UP_CONTACTS, contactsQueue);
        Logger.log("BackupStatus", "Reset. Files queue: " + filesQueue.totalCount + ", SMS queue: "
                 + smsQueue.totalCount + ", Contacts queue: " + contactsQueue.totalCount);
        // Pending bytes are cleared first so the byte total starts from only what still needs
        // backup.
        BackupCacheManager.resetPendingBytes();
        totalBytes = BackupCacheManager.getAmountOfBytesNeedingBackup();
        doneBytes = 0;
    }

    public final void setBytesDone(long done) {
        // Bytes sent so far; getBytesPercentage adds the cache manager's pending bytes to this.
        doneBytes = done;
    }

    public final int getBytesPercentage() {
        // Example: 1000 total bytes, 200 pending and 300 done give 50. getState reports the state
        // a pause interrupted, so a paused file backup still yields a figure; any other state
        // returns -1.
        if (SyncState.BACKING_UP_FILES.equals(getState())) {
            long currentDone = BackupCacheManager.getPendingBytes() + doneBytes;
            float percentage = ((float) currentDone / (float) totalBytes) * 100;
            Logger.log("BackupStatus", "getBytesProgressPercentage: " + currentDone + " / "
                     + totalBytes + " bytes -> " + (int) percentage + "%");
            return (int) percentage;
        }
        return -1;
    }
}
