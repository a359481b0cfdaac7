/*
 * Drains one DirectoryObserver's queued events on the Handler thread. It keeps the
 * BackupFolderObserver's watcher map in step with directories that appear or vanish, and forwards
 * relevant events to it with full paths. The queue is locked on the DirectoryObserver, the same
 * lock that onEvent uses when adding events.
 */
package com.telteno.mobile.sync.backup.cache;

import android.os.FileObserver;
import android.util.Pair;

import java.io.File;
import java.util.Iterator;

final class EventDispatchRunnable implements Runnable {

    final DirectoryObserver directoryObserver;
    final BackupFolderObserver folderObserver;

    EventDispatchRunnable(final DirectoryObserver pObserver, final BackupFolderObserver pFolderObserver) {
        directoryObserver = pObserver;
        folderObserver = pFolderObserver;
    }

    @Override
    public final void run() {
        // Holding the observer's lock while iterating keeps onEvent from adding to the list
        // mid-loop, which would throw ConcurrentModificationException.
        synchronized (directoryObserver) {
            Iterator i = directoryObserver.pendingEvents.iterator();
            while (i.hasNext()) {
                Pair entry = (Pair) i.next();
                // Queued names are relative to the watched directory. The full path is needed both
                // as the watcher map key and for folderObserver.
                String entryPath = directoryObserver.path + '/' + entry.second;
                int event = ((Integer) entry.first).intValue();

                File file = new File(entryPath);
                boolean forward = false;

                switch (event) {
                    case FileObserver.CLOSE_WRITE:
                        forward = true;
                        break;

                    // A directory moved away stops and unregisters the observer kept for that
                    // exact path, if any; plain files have none.
                    case FileObserver.MOVED_FROM: {
                        DirectoryObserver observer = (DirectoryObserver) folderObserver.watchers.get(entryPath);
                        if (null != observer) {
                            observer.stopWatching();
                            folderObserver.watchers.remove(entryPath);
                        }
                        forward = true;
                        break;
                    }

                    // A directory moved in has its whole subtree watched before the event is
                    // forwarded.
                    case FileObserver.MOVED_TO:
                        if (file.isDirectory()) {
                            folderObserver.watchRecursively(entryPath);
                        }
                        forward = true;
                        break;

                    case FileObserver.CREATE:
                        if (file.isDirectory()) {
                            folderObserver.watchRecursively(entryPath);
                        }
                        forward = true;
                        break;

                    // Same handling as MOVED_FROM: the deleted path's observer, if any, is stopped
                    // and removed.
                    case FileObserver.DELETE: {
                        DirectoryObserver observer = (DirectoryObserver) folderObserver.watchers.get(entryPath);
                        if (null != observer) {
                            observer.stopWatching();
                            folderObserver.watchers.remove(entryPath);
                        }
                        forward = true;
                        break;
                    }

                    // Any other event is dropped here without forwarding.
                    default:
                        break;
                }

                if (forward) {
                    folderObserver.onEvent(event, entryPath);
                }
            }

            // Clearing inside the lock means events that arrive during this run wait and are kept
            // for the next dispatch.
            directoryObserver.pendingEvents.clear();
        }
    }
}
