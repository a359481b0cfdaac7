package com.telteno.mobile.sync.messages;

/**
 * Update the journal display.
 */
final class ListUpdateRunnable implements Runnable
{
	/** the message fragment. */
	final MessagesFragment fragment;
	
	/** current position. */
	final int position;
	
	/** current item count. */
	final int count;
	
	/**
	 * Constructor
	 * @param fragment the MessageFragment.
	 * @param position the current position.
	 * @param count the count of journal items.
	 */
	ListUpdateRunnable(final MessagesFragment fragment, final int position, final int count)
	{
		this.fragment = fragment;
		this.position = position;
		this.count = count;
	}
	
	/** {@inheritDoc} */
	@Override
	public final void run()
	{
		// Shows the count captured at construction. TaskCountRunnable reads the tracker's list
		// size only when it runs.
		fragment.showRestoreProgressDialog(position, count);
	}
}
