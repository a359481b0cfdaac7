/*
 * Counters for one queue of work, owned by a ProgressTracker and read through its ProgressSource
 * methods.
 */
package com.telteno.mobile.sync.notification;

import java.util.LinkedHashSet;
import java.util.Set;

public final class QueueProgress {
    final ProgressTracker tracker;
    /**
     * Items still left; done and failed items are moved out of it, and getTotalCount adds them
     * back for the full size.
     */
    public int totalCount;
    public int doneCount;
    public int failedCount;
    public String currentName;
    /**
     * -1 until a fraction is recorded.
     */
    public float progress;
    public final Set itemNames;

    public final int getTotalCount() {
        return totalCount + doneCount + failedCount;
    }

    public QueueProgress(ProgressTracker tracker, int totalCount) {
        this.tracker = tracker;
        currentName = "";
        progress = -1.0F;
        itemNames = new LinkedHashSet();
        this.totalCount = totalCount;
    }
}
