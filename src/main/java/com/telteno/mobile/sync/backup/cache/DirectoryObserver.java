/*
 * Watches one directory and queues its relevant events, deferring their handling by one second
 * through the parent's Handler. A burst of changes is therefore handled once by
 * EventDispatchRunnable.
 */
package com.telteno.mobile.sync.backup.cache;

import android.os.FileObserver;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

final class DirectoryObserver extends FileObserver {

    final String path;
    private final Runnable dispatcher;
    final List pendingEvents;
    final BackupFolderObserver parent;

    public DirectoryObserver(final BackupFolderObserver pParent, final String pPath, int pMask) {
        super(pPath, pMask);
        pendingEvents = new ArrayList();
        parent = pParent;
        path = pPath;
        dispatcher = new EventDispatchRunnable(this, pParent);
    }

    @Override
    public final void onEvent(final int pEvent, final String pPath) {
        // Masks off flag bits outside ALL_EVENTS so the comparisons below match plain event codes.
        final int mask = pEvent & ALL_EVENTS;

        // Reads, attribute changes, opens, unwritten closes, partial modifications and events on
        // the watched directory itself are dropped.
        if ((mask == ACCESS) || (mask == ATTRIB) || (mask == OPEN) || (mask == CLOSE_NOWRITE) || (mask == MODIFY) || (mask == MOVE_SELF) || (mask == DELETE_SELF)) {
            return;
        }

        synchronized (this) {
            pendingEvents.add(new Pair(Integer.valueOf(mask), pPath));
        }

        // Removing and then reposting restarts a 1000 ms timer, so the queue is drained once, one
        // second after the last event of a burst.
        parent.handler.removeCallbacks(dispatcher);
        parent.handler.postDelayed(dispatcher, 1000);
    }
}
