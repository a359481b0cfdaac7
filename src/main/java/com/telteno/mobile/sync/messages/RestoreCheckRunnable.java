/*
 * Ends a message restore on the fragment. It dismisses the dialog shown under TAG_RESTORE_DIALOG
 * and calls finishRestore, and when the application's backup tracker holds a message list, it
 * clears the tracker afterwards.
 */
package com.telteno.mobile.sync.messages;

import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.SyncDialog;
import com.telteno.mobile.sync.backup.sms.BackupTracker;

final class RestoreCheckRunnable implements Runnable
{
	/**
	 * The fragment.
	 */
	final MessagesFragment fragment;
	
	/**
	 * Constructor
	 * @param fragment the fragment.
	 */
	RestoreCheckRunnable(final MessagesFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public final void run()
	{
		SyncDialog.dismissDialog(fragment.getFragmentManager(), MessagesFragment.TAG_RESTORE_DIALOG);
		
		BackupTracker tracker = ((SyncApplication)SyncApplication.getAppContext()).getBackupTracker();
		 
        // A null message list leaves nothing to clear, so only finishRestore runs.
        if(tracker.getMessages() ==  null) {
            fragment.finishRestore();
        } else {

            tracker.getMessages().size();
        
            fragment.finishRestore();
            tracker.clear();
       }
	}

}
