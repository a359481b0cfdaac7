/*
 * Keeps the progress of a sync run as a current state plus one QueueProgress per working state,
 * and informs a single listener of each change. Workers size a queue with setState or setCount,
 * report items through addProgress and setCurrentItem, and end the run with a terminal setter;
 * notifications read the result back through ProgressSource. Each change posts a ProgressNotifier
 * to a Handler, so the listener runs later on the thread that created the tracker. Among the
 * completed, failed and cancelled setters, the first to arrive blocks the other two; reset or a
 * new progress call replaces it.
 */
package com.telteno.mobile.sync.notification;

import android.os.Handler;

import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.util.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import junit.framework.Assert;

public class ProgressTracker implements ProgressSource {
    private SyncState state = SyncState.IDLE;
    /**
     * State that was current when setPaused ran; getState reports it while paused, and any new
     * progress clears it.
     */
    private SyncState previousState;
    protected Map queues = new HashMap();
    ProgressListener listener;
    /**
     * Created without a Looper argument, so it binds to the Looper of the constructing thread,
     * which must have one.
     */
    private final Handler handler = new Handler();


    public final void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    public final void notifyListener() {
        handler.post(new ProgressNotifier(this));
    }

    /**
     * Drops every queue and returns to IDLE; subclasses add their own queues after calling this.
     */
    public void reset() {
        Logger.log("ProgressStatus", "resetting progress");
        queues = new HashMap();
        state = SyncState.IDLE;
        previousState = null;
        notifyListener();
    }

    public final void setCompleted() {
        // Completion cannot replace a failure, a cancellation or a pause.
        if (state != SyncState.FAILED && state != SyncState.CANCELLED && state != SyncState.PAUSED) {
            Logger.log("ProgressStatus", "setCompleted");
            state = SyncState.COMPLETED;
            notifyListener();
        }
    }

    public final void setFailed() {
        if (state != SyncState.COMPLETED && state != SyncState.CANCELLED && state != SyncState.PAUSED) {
            Logger.log("ProgressStatus", "setFailed");
            // Each item still left in a queue is also counted as failed, and the failure dialogs
            // report that figure.
            for (Iterator it = queues.values().iterator(); it.hasNext();) {
                QueueProgress queue = (QueueProgress) it.next();
                queue.failedCount += queue.totalCount;
            }

            state = SyncState.FAILED;
            notifyListener();
        }
    }

    public final void setCancelled() {
        // Cancelling is allowed from a pause, but not once the run has ended.
        if (state != SyncState.FAILED && state != SyncState.COMPLETED) {
            Logger.log("ProgressStatus", "setCancelled");
            state = SyncState.CANCELLED;
            notifyListener();
        }
    }

    public final void setPaused() {
        // The PAUSED check stops a second pause from overwriting previousState with PAUSED.
        if (state != SyncState.FAILED && state != SyncState.COMPLETED && state != SyncState.CANCELLED
            && state != SyncState.PAUSED) {
            Logger.log("ProgressStatus", "setPaused");
            previousState = state;
            state = SyncState.PAUSED;
            notifyListener();
        }
    }

    @Override
    public final boolean isPaused() {
        return state.equals(SyncState.PAUSED);
    }

    public final void setCount(SyncState state, int count) {
        // Replaces the items-left count of a working state's queue, creating the queue if needed;
        // done and failed are kept, so the full size becomes count plus those. Terminal, idle and
        // paused states fail the assertion.
        Assert.assertNotNull(state);
        checkState(state);
        getQueue((state)).totalCount = count;
        notifyListener();
    }

    /**
     * Makes the given working state current and sets its count of items left, as setCount does.
     */
    public final void setState(SyncState state, int count) {
        checkState(state);
        // This ends any pause: the new state replaces PAUSED and the saved state is dropped.
        previousState = null;
        this.state = state;
        setCount(state, count);
    }

    public final void addProgress(SyncState state, int done, int failed) {
        // Besides counting finished items, the blank name and -1 also clear a transferring queue's
        // current name and fraction, which getProgress then reports as 0.
        updateProgress(state, done, failed, "", -1);
    }

    public final void setCurrentItem(SyncState state, String currentName, float progress) {
        // Reports the item in hand and, for transferring states, its fraction done from 0 to 1;
        // counts are left unchanged.
        updateProgress(state, 0, 0, currentName, progress);
        SyncApplication.refreshConfig();
    }

    private void updateProgress(SyncState state, int newDone, int newFailed, String currentName, float progress) {
        Assert.assertNotNull(state);
        checkState(state);
        previousState = null;
        this.state = state;
        QueueProgress queue = getQueue(state);
        // totalCount holds items left, so each done or failed item moves out of it and
        // getTotalCount stays fixed: 10 left plus 3 done gives 7 left, 3 done, total 10.
        queue.doneCount += newDone;
        queue.failedCount += newFailed;
        queue.currentName = currentName;
        queue.totalCount -= newDone;
        queue.totalCount -= newFailed;
        // Transferring states take the caller's fraction; others use done over total, so 3 of 10
        // gives 0.3.
        if (this.state.isTransferring()) {
            queue.progress = progress;
        } else {
            queue.progress = ((float) queue.doneCount / (float) queue.getTotalCount());
        }
        notifyListener();
    }

    public final void addItemName(SyncState state, String itemName) {
        Assert.assertNotNull(state);
        checkState(state);
        // The listener is not notified here; the names appear in the next notification built.
        this.state = state;
        QueueProgress queue = getQueue(state);
        queue.itemNames.add(itemName);
    }

    @Override
    public final SyncState getState() {
        // While paused, callers see the state the pause interrupted.
        return isPaused() ? previousState : state;
    }

    @Override
    public final int getCount(SyncState state) {
        // With a null state the current queue is read and may be missing, giving 0; a named
        // working state has an empty queue created on first use.
        checkState(state);
        QueueProgress queue = getQueue(state);
        return queue == null ? 0 : queue.getTotalCount();
    }

    @Override
    public final int getCurrentIndex() {
        checkState(null);
        // One-based position of the item in hand, capped at the queue size: 4 done, 1 failed and 5
        // left gives min(6, 10) = 6. With no current queue it is 1.
        int index = 1;
        QueueProgress queue = getQueue(null);
        if (queue != null) {
            index = Math.min(queue.doneCount + queue.failedCount + 1, getCount(null));
        }
        return index;
    }

    @Override
    public final String getCurrentName() {
        QueueProgress queue = getQueue(null);
        return queue == null ? "" : queue.currentName;
    }

    @Override
    public final int getFailedCount(SyncState state) {
        QueueProgress queue = getQueue(state);
        return queue == null ? 0 : queue.failedCount;
    }

    @Override
    public final String getItemNames(SyncState state) {
        QueueProgress queue = getQueue(state);
        if (queue == null) {
            return null;
        }
        // Names are joined with a comma and no space, as in a.jpg,b.jpg; a missing current queue
        // returns null rather than an empty string.
        String names = "";
        boolean first = true;
        for (Iterator it = queue.itemNames.iterator(); it.hasNext();) {
            if (first) {
                first = false;
                names += it.next();
            } else {
                names += "," + it.next();
            }
        }

        return names;
    }

    @Override
    public final float getProgress() {
        QueueProgress queue = getQueue(null);
        // The -1 that a new queue starts with is reported as 0.
        return queue != null ? Math.max(0, queue.progress) : 0;
    }

    /**
     * A null state looks up the current state's queue and may return null; a named state always
     * gets a queue, created empty and stored on first use.
     */
    private QueueProgress getQueue(SyncState state) {
        QueueProgress queue;
        if (state == null) {
            queue = (QueueProgress) queues.get(getState());
        } else {
            queue = (QueueProgress) queues.get(state);
            if (queue == null) {
                queue = new QueueProgress(this, 0);
                queues.put(state, queue);
            }
        }
        return queue;
    }


    /**
     * Lets through null and working states only; any other state makes the junit assertion throw
     * AssertionFailedError.
     */
    private static void checkState(SyncState state) {
        if (state != null) {
            Assert.assertTrue("Invalid state: " + state,
                              !state.equals(SyncState.CANCELLED) && !state.equals(SyncState.COMPLETED)
                              && !state.equals(SyncState.FAILED) && !state.equals(SyncState.IDLE)
                              && !state.equals(SyncState.PAUSED));
        }
    }
}
