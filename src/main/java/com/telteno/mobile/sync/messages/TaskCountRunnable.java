package com.telteno.mobile.sync.messages;

import com.telteno.mobile.sync.SyncApplication;

import java.util.List;

/**
 * Reports the backup tracker's list size as journal progress for one position. A null list reports
 * zero.
 */
final class TaskCountRunnable implements Runnable
{
	/**
	 * The messages fragment.
	 */
	final MessagesFragment fragment;
	
	/**
	 * The position.
	 */
	final int position;
	
	/**
	 * Constructor
	 * @param fragment the messages fragment.
	 * @param position the item position.
	 */
	TaskCountRunnable(final MessagesFragment fragment, final int position)
	{
		this.fragment = fragment;
		this.position = position;
	}

	/** {@inheritDoc} */
	@Override
	public final void run()
	{
	    List<?> list = ((SyncApplication) SyncApplication.getAppContext()).getBackupTracker().getMessages();

	    int progress = 0;
	    if (list != null) {
	        progress = list.size();
	    }
	    
		fragment.onJournalProgress(position, progress);
	}
}
