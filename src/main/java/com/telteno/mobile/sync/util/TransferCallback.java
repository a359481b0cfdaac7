package com.telteno.mobile.sync.util;

/**
 * Owner of a TransferHandler. The queue calls it to queue, run and cancel its tasks.
 */
public interface TransferCallback {

	/**
	 * The task was taken off the queue; a transfer in flight is stopped.
	 */
	void onTaskCanceled(Object task);

	/**
	 * The task joined the queue.
	 */
	void onTaskQueued(Object task);

	/**
	 * The task is next: its transfer starts now.
	 */
	void onTaskExecuting(Object task);
}
