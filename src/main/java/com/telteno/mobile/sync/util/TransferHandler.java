package com.telteno.mobile.sync.util;

import com.telteno.mobile.sync.filetransfer.FileTransferTask;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Runs transfer tasks one at a time, in the order they were queued. A task reports its end with
 * finishTask or failTask, which starts the next one.
 */
public final class TransferHandler {

	private static final String TAG = "TransferHandler";

	private final TransferCallback owner;
	private final LinkedList<FileTransferTask> pending = new LinkedList<FileTransferTask>();
	private FileTransferTask current;
	private boolean stopped = false;

	public TransferHandler(TransferCallback owner) {
		this.owner = owner;
	}

	/**
	 * Queues the task and starts it when nothing runs. A task equal to one already queued is not
	 * added again.
	 */
	public final boolean enqueue(FileTransferTask task) {
		if (task.equals(current) || pending.contains(task)) {
			Logger.debug(TAG, "already queued: " + task.getName2());
			return false;
		}
		pending.add(task);
		owner.onTaskQueued(task);
		if (current == null) {
			startNext();
		}
		return true;
	}

	/**
	 * Count of the running task and the ones waiting.
	 */
	public final int size() {
		return pending.size() + (current != null ? 1 : 0);
	}

	public final boolean isIdle() {
		return current == null && pending.isEmpty();
	}

	public final FileTransferTask getCurrentTask() {
		return current;
	}

	/**
	 * A copy of the waiting tasks, the running one not included.
	 */
	public final List<FileTransferTask> getPendingTasks() {
		return new ArrayList<FileTransferTask>(pending);
	}

	/**
	 * Takes the task off the queue and cancels it. Nothing else is started.
	 */
	public final void removeTask(FileTransferTask task) {
		if (task == current) {
			current = null;
			owner.onTaskCanceled(task);
		} else if (pending.remove(task)) {
			owner.onTaskCanceled(task);
		}
	}

	/**
	 * Cancels the task; when it was the running one, the next task starts.
	 */
	public final void cancel(FileTransferTask task) {
		removeTask(task);
		if (current == null) {
			startNext();
		}
	}

	/**
	 * Cancels the running task and every waiting one.
	 */
	public final void cancelAll() {
		List<FileTransferTask> tasks = getPendingTasks();
		pending.clear();
		if (current != null) {
			tasks.add(0, current);
			current = null;
		}
		for (FileTransferTask task : tasks) {
			owner.onTaskCanceled(task);
		}
	}

	/**
	 * Cancels all tasks; the queue starts none after this.
	 */
	public final void stopTasks() {
		stopped = true;
		cancelAll();
	}

	/**
	 * The task has ended; the next one starts. Returns false when no task is left.
	 */
	public final boolean finishTask(FileTransferTask task) {
		if (task == current) {
			current = null;
			startNext();
		}
		return current != null;
	}

	/**
	 * The task has ended with a failure; the queue goes on as after finishTask.
	 */
	public final boolean failTask(FileTransferTask task) {
		return finishTask(task);
	}

	/**
	 * Runs the task again, if it is still the running one.
	 */
	public final void retryTask(FileTransferTask task) {
		if (task == current && !stopped) {
			owner.onTaskQueued(task);
			owner.onTaskExecuting(task);
		}
	}

	private void startNext() {
		if (!stopped && current == null && !pending.isEmpty()) {
			current = pending.removeFirst();
			owner.onTaskExecuting(current);
		}
	}
}
