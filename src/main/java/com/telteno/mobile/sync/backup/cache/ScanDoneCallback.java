/*
 * After the async cache write ends, empties the controller's buffered roots and passes the task's
 * collected counts to the view, if one is set.
 */
package com.telteno.mobile.sync.backup.cache;

final class ScanDoneCallback implements ScanListener
{

	final BaseScanTask task;

	ScanDoneCallback(final BaseScanTask task)
	{
		this.task = task;
	}

	@Override
	public final void onWriteFinished()
	{
		task.controller.roots.clear();

		// update view with scan results
		if (task.config.getView() != null)
		{
			task.config.getView().onCountsReady(task.resultSink);
		}
	}

}
