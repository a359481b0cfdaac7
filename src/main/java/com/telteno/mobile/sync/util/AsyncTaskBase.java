package com.telteno.mobile.sync.util;

import android.os.AsyncTask;

/**
 * Base of the app's background tasks: an AsyncTask that runs on the shared thread pool, so that
 * tasks run side by side instead of one after another.
 */
public abstract class AsyncTaskBase extends AsyncTask {

	/**
	 * Starts the task on the thread pool executor and returns it, so that callers can wait with
	 * get().
	 */
	public final AsyncTask executeTask(Object... params) {
		return executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}
}
