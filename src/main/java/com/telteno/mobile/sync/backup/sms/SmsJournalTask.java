/*
 * Reads message-text journal pages for a session, keeps the entries belonging to the tag, and
 * stores them with SmsDbManager.saveMessages before requesting the next page. isSingleFetch
 * compares the journal maximum with the one saved in settings to decide between keeping and wiping
 * the local table. onJournalComplete saves the new maximum.
 */
package com.telteno.mobile.sync.backup.sms;

import com.telteno.mobile.backend.login.FsioSessionWrapper;
import com.telteno.mobile.backend.media.JournalEntry;
import com.telteno.mobile.backend.media.JournalResponse;
import com.telteno.mobile.backend.media.ObjectType;
import com.telteno.mobile.sync.backup.JournalCallback;
import com.telteno.mobile.sync.backup.JournalProcessor;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.SyncSettings;

import java.util.ArrayList;
import java.util.List;

public class SmsJournalTask extends JournalProcessor
{

	private static final String TAG = SmsJournalTask.class.getSimpleName();

	private static final ArrayList<ObjectType> MESSAGE_TYPES = new ArrayList<ObjectType>(1);
	static
	{
		MESSAGE_TYPES.add(ObjectType.MESSAGE_TEXT);
	}

	public SmsJournalTask(final String tag, JournalCallback callback, final FsioSessionWrapper session)
	{
		super(MESSAGE_TYPES, tag, callback, session);
	}

	public void resetJournal()
	{
		lastId = null;
		maxId = null;

		requestNext();
	}

	@Override
	protected void onJournalComplete()
	{
		Logger.debug(TAG, "All SMS journals fetched. New journal MAX: " + maxId);
		SyncSettings.setLastJournalMax(maxId);
	}

	@Override
	protected boolean isSingleFetch()
	{
		boolean quit = false;
		final long oldMax = SyncSettings.getLastJournalMax();

		// Example: a stored max of 40 and a journal max of 40 mean no fetch, the rows are kept and
		// reset to state 1, and the callback gets 0. A max of 41, or a null max, wipes the table
		// instead.
		if (maxId != null && maxId <= oldMax)
		{
			SmsDbManager.resetSyncState(false);
			Logger.debug(TAG, "Journal MAX not increased (" + maxId + ") No need to fetch SMS journals.");
			callback.onBatchDone(0);
			quit = true;
		}
		else
		{
			SmsDbManager.resetSyncState(true);
		}

		return quit;
	}

	@Override
	protected final void onJournalPage(final JournalResponse response)
	{
		final int initialCount = 100;
		final List<SmsEntry> messages = new ArrayList<SmsEntry>(initialCount);

		for (final JournalEntry entry : (List<JournalEntry>) response.getItems())
		{
			final SmsEntry message = entry.getMessage();

			if (message == null)
			{
				Logger.debug(TAG, "entry: " + entry.objectType);
				continue;
			}

			// Only messages whose owner equals this task's tag are saved.
			if (message.belongsTo(tag))
			{
				messages.add(message);
			}
		}

		processEntries(messages);
	}

	protected void processEntries(final List<SmsEntry> messages)
	{
		SmsDbManager.saveMessages(messages);
		requestNext();
	}
}
