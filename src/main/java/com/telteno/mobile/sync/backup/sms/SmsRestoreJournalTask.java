/*
 * Walks the message journal for restore instead of backup. Each page is filtered against a
 * collection of local message hashes, and the remaining entries are collected in memory. Once the
 * end is reached, the whole list goes to the backup tracker and its size to the callback. Nothing
 * is written to sms_backup and no journal maximum is saved.
 */
package com.telteno.mobile.sync.backup.sms;

import com.telteno.mobile.backend.login.FsioSessionWrapper;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.backup.JournalCallback;
import com.telteno.mobile.sync.util.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import junit.framework.Assert;

public class SmsRestoreJournalTask extends SmsJournalTask
{

	private static final String TAG = SmsRestoreJournalTask.class.getSimpleName();

	private final int duplicateCount;

	private Collection pendingHashes;

	private final List<SmsEntry> restoredEntries = new ArrayList<SmsEntry>();

	public SmsRestoreJournalTask(final String tag, JournalCallback callback, final FsioSessionWrapper session)
	{
		super(tag, callback, session);
		duplicateCount = 0;
	}

	@Override
	public final void resetJournal()
	{
		// A restore starts only through setLocalHashes; this entry point always fails the
		// assertion.
		Assert.fail();
	}

	/**
	 * Must be called to start the run, since processEntries asserts that pendingHashes is set.
	 */
	public final void setLocalHashes(final Collection backupHashes)
	{
		lastId = null;
		maxId = null;

		pendingHashes = backupHashes;
		requestNext();
	}

	@Override
	protected final void onJournalComplete()
	{
	}

	@Override
	protected final boolean isSingleFetch()
	{
		return false;
	}

	@Override
	protected final void processEntries(final List<SmsEntry> messages)
	{
		Assert.assertNotNull(pendingHashes);
		// Example: a page of 100 entries with 30 hashes already present locally adds 70 to
		// restoredEntries.
		removeDuplicates(messages, pendingHashes);
		restoredEntries.addAll(messages);

		if (hasReachedEnd())
		{
			((SyncApplication) SyncApplication.getAppContext()).getBackupTracker().trackRestored(restoredEntries);
			callback.onBatchDone(restoredEntries.size());
		}
		else
		{
			requestNext();
		}
	}

	private void removeDuplicates(final List<SmsEntry> messages, final Collection backupHashes)
	{
		final int orgCount = messages.size();
		final int existingCount = backupHashes.size();
		int duplicateCount = 0;

		Logger.debug(TAG, "removeDuplicates, before : " + orgCount + ", local : " + existingCount);

		for (final Iterator<SmsEntry> iterator = messages.iterator(); iterator.hasNext();)
		{
			final SmsEntry smsEntry = iterator.next();
			final String backupHash = smsEntry.computeHash();

			// Membership uses computeHash, which includes the source folder, so the same text in a
			// different folder is kept.
			if (backupHashes.contains(backupHash))
			{
				Logger.verbose(TAG, "existing message found for hash: " + backupHash);
				iterator.remove();
				duplicateCount += 1;
			}
		}

		Logger.debug(TAG, "removeDuplicates, after : " + messages.size());
		Logger.debug(TAG, "removed " + duplicateCount + " duplicate messages");
	}

	@Override
	public final void cancelPending()
	{
		super.cancelPending();

		Logger.debug(TAG, "SMS restore journal processing cancelled.");
	}
}
