/*
 * Android service that downloads files marked for offline use into per-item offline folders.
 * ACTION_RESUME runs an OfflineFolderRefresher once the initial journal is done, and ACTION_CANCEL
 * clears offline marks and stops. Queue callbacks come back here: onTaskExecuting starts each
 * task, onTransferCompleted records state 2 and a version file, and onQueueFinished calls
 * cancelTasksForNonOfflineFiles, which compares the queue with the database and enqueues
 * outstanding files. Progress goes through one static ProgressTracker shared with the tasks, and a
 * paused task waits in the static currentTask.
 */
package com.telteno.mobile.sync.offline;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.IBinder;

import com.telteno.mobile.backend.media.ContentMedia;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.database.SyncDatabase;
import com.telteno.mobile.sync.filetransfer.FileDownloadTask;
import com.telteno.mobile.sync.filetransfer.FileTransferTask;
import com.telteno.mobile.sync.filetransfer.TransferListener;
import com.telteno.mobile.sync.image.ThumbnailCache;
import com.telteno.mobile.sync.notification.ProgressTracker;
import com.telteno.mobile.sync.notification.SyncNotificationFactory;
import com.telteno.mobile.sync.notification.SyncState;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.SyncSettings;
import com.telteno.mobile.sync.util.TransferCallback;
import com.telteno.mobile.sync.util.TransferHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Service for downloading files to offline folder.
 */
public class OfflineService extends Service implements TransferListener, TransferCallback
{
	/**
	 * The {@link SQLiteDatabase} instance.
	 */
	private SQLiteDatabase database;
	
	/**
	 * The thumbnail cache.
	 */
	private ThumbnailCache syncSettings = null;
	
	/**
	 * Name for the offline service.
	 */
	private static final String NAME = OfflineService.class.getSimpleName();
	
	/** Action for canceling offline download. */
	public static final String ACTION_CANCEL = OfflineService.class.getName() + "_CANCEL";
	
	/** Action for resuming offline download. */
	public static final String ACTION_RESUME = OfflineService.class.getName() + "_RESUME";
	
	/**
	 * The current offline task
	 */
	protected static OfflineDownloadTask currentTask;
	
	/**
	 * Offline task progress tracker.
	 */
	private static final ProgressTracker taskManager = new ProgressTracker();
	
	/**
	 * File transfer task queue
	 */
	private TransferHandler taskQueue = new TransferHandler(this);
	
	/** {@inheritDoc} */
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
	
	/**
	 * Service on create method.
	 */
	@Override
	public void onCreate()
	{ 
		database = ((SyncApplication)getApplication()).getPrimaryDatabase();
		// This ThumbnailCache from getOfflineStore is handed to each OfflineDownloadTask created
		// in cancelTasksForNonOfflineFiles.
		syncSettings = ((SyncApplication)getApplication()).getOfflineStore();
		Logger.debug(NAME, "onCreate");
	}
	
	/**
	 * Service on destroy method.
	 */
	@Override
	public void onDestroy() 
	{ 
		Logger.debug(NAME, "onDestroy.");
    	// The tracker is static and outlives this service instance, so it is marked cancelled
    	// here.
    	taskManager.setCancelled();
    	
    	super.onDestroy();
	}
	
	/**
	 * Service on start command method.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Logger.debug(NAME, "onStartCommand");
		
		if (intent != null)
		{
			final String action = intent.getAction();
			if (action != null)
			{
				// Cancel resets every item whose displayMode is 1 to offline state 0 and removes
				// its offline folder; items with any other displayMode are left as they are.
				if (ACTION_CANCEL.equals(action)) 
				{
					for (ContentMedia item : (Set<ContentMedia>) SyncDatabase.getOfflineFiles(database))
					{
						// 1: marked for offline
						if (item.displayMode == 1)
						{
							SyncDatabase.setOfflineState(item.uniqueKey, 0, database);
							OfflineFolderRefresher.removeOfflineFolder(item.uniqueKey);
						}
					}
					taskManager.setCancelled();
					stopWork();
				}
				//start work
				else if (ACTION_RESUME.equals(action))
				{
					Logger.debug(NAME, "startWork");
					if (!SyncSettings.isInitialJournalDone())
					{
						Logger.debug(NAME, "Initial sync no done. Do not start.");
						stopWork();
					}
					else
					{
						// Run refresher task
						OfflineFolderRefresher refresher = new OfflineFolderRefresher();
						refresher.refresh(new OfflineRefreshListener(this), database);
					}
				}
			}
		} 
    	
		// START_STICKY lets Android recreate the service after it is killed, possibly with a null
		// intent, which the check above turns into a no-op.
		return START_STICKY;
	}
	
	/**
	 * Stops the tasks and the service.
	 */
	private void stopWork()
	{
		Logger.debug(NAME, "stopWork");
		// All queued tasks are cancelled, then an empty handler replaces the old one so later
		// startTask calls do not reuse it; currentTask is cleared so no paused download is
		// resumed.
		taskQueue.cancelAll();
		taskQueue = new TransferHandler(this);
    	currentTask = null;
    	Logger.debug(NAME, "Stopping service.");
    	stopSelf();
	}
	
	/**
	 * Returns the Task Manager.
	 * @return offline progress tracker instance.
	 */
	public static ProgressTracker getTaskManager()
	{
		return taskManager;
	}
	
	/**
	 * Cancel download task if file is not offline.
	 */
	public final void cancelTasksForNonOfflineFiles()
	{
		// get every file marked for offline
		Set<ContentMedia> offlineContentList = SyncDatabase.getOfflineFiles(database);
		Logger.debug(NAME, "cancelTasksForNonOfflineFiles");
		
		// Cancel tasks that do not match the offline list.
		List<FileTransferTask> tasks = taskQueue.getPendingTasks();
		// The running task is added to the pending list so it is checked against the offline set
		// as well; each task whose item is no longer in that set is cancelled through the queue.
		if (taskQueue.getCurrentTask() != null)
			tasks.add(taskQueue.getCurrentTask());
		
		for (FileTransferTask task : tasks)
		{
			if (!offlineContentList.contains(((OfflineDownloadTask)task).getItem()))
		    {
				taskQueue.cancel(task);
		    }
		}
		
		// A paused task kept by onTransferPaused is dropped if its item was unmarked in the
		// meantime.
		if (currentTask != null && !offlineContentList.contains(currentTask.getItem()))
			currentTask = null;
		
		if (OfflineState.isOffline())
		{
			stopWork();
		}
		else 
		{
			Set<ContentMedia> offlineFiles = new HashSet<ContentMedia>();
			// Only items with displayMode 1 are candidates; for example, a set whose items have
			// modes 1, 2 and 1 yields two files to process.
			for (ContentMedia item : offlineContentList)
			{
				if (item.displayMode == 1)
					offlineFiles.add(item);
				
			}
			
			// The service stays up when no file is marked but a paused task is waiting to be
			// resumed.
			if (offlineFiles.isEmpty() && currentTask == null)
			{
				Logger.debug(NAME, "No files marked for offline.");
				stopWork();
			}
			
			else 
			{
				Logger.debug(NAME, "Processing file marked for offline: "  + offlineFiles.size());
				
				// If a download pass is already running, only its count is updated; otherwise the
				// tracker starts over from reset.
				if (taskManager.getState().equals(SyncState.DOWNLOADING_FILES))
				{
					//update count
					taskManager.setCount(SyncState.DOWNLOADING_FILES, offlineFiles.size());
				}
					
				else
				{
					taskManager.reset();
				}
				SyncNotificationFactory.createOfflineDownloadNotification(this);
				
				// The paused task is enqueued ahead of the new ones, then cleared so it is not
				// resumed twice.
				if (currentTask != null)
				{
					startTask(currentTask);
					currentTask = null;
				}
				
				for (ContentMedia file : offlineFiles)
				{
					String offlineFolder = OfflineState.getItemPath(file);
					// create the offlineFolder if it does not exists
					new File(offlineFolder).mkdirs();
					
					File thisFile = new File(offlineFolder + File.separator + file.name);
					// A file is downloaded again when it is missing or when OfflineVersionChecker
					// reports the stored version as outdated against versionId; a present and
					// current file is only marked as stored.
					boolean versionChanged = OfflineVersionChecker.isOutdated(new File(offlineFolder), file.versionId);
					
					if (thisFile.exists() && !versionChanged)
					{

						Logger.debug(NAME, file.path + " found in offline folder. Set to offline.");
						// 2: stored offline
						SyncDatabase.setOfflineState(file.uniqueKey, 2, database);
					}
					else 
					{
						startTask(new OfflineDownloadTask(file, Uri.parse(file.getDownloadUrl()), offlineFolder, syncSettings));
					}
				}
				// The count of marked files set above is replaced by the number of queued tasks,
				// so files that are already stored are not counted.
				taskManager.setCount(SyncState.DOWNLOADING_FILES, taskQueue.size());

				// An empty queue leaves nothing to download, so the tracker is cancelled and the
				// service stops.
				if (taskQueue.size() == 0)
				{
					Logger.debug(NAME, "No need to download offline files. Stop service.");
					taskManager.setCancelled();
					stopWork();
				}
			}
		}
	}
	
	/**
	 * Start a download task.
	 * @param task the download task to be executed.
	 */
	private boolean startTask(final FileDownloadTask task)
	{
		// A fresh handler is made when the queue is empty. Each task gets the handler as its
		// notifier and this service as its listener, so its completion, pause and failure
		// callbacks return here.
		if (taskQueue.size() == 0)
			taskQueue = new TransferHandler(this);
		task.setNotifier(taskQueue);
		task.setListener(this);
		return taskQueue.enqueue(task);
	}

	/** {@inheritDoc} */
	@Override
	public final Context getContext()
	{
		return this;
	}

	/** {@inheritDoc} */
	@Override
	public final void onTaskCanceled(Object object)
	{
		final FileTransferTask task = (FileTransferTask) object;
		Logger.debug(NAME, task.getName2() + " task canceled.");
		if (task != null)
			task.cancel(((SyncApplication)getApplication()).getApiClient());
	}

	/** {@inheritDoc} */
	@Override
	public final void onTaskQueued(Object object)
	{
		final FileTransferTask task = (FileTransferTask) object;
		Logger.debug(NAME, task.getName2() + " task queued.");
		// clearCancelled runs on each queued task, and OfflineDownloadTask.downloadFile skips the
		// transfer while cancelled is set.
		task.clearCancelled();
	}

	/** {@inheritDoc} */
	@Override
	public final void onTaskExecuting(Object object)
	{
		final FileTransferTask task = (FileTransferTask) object;
		Logger.debug(NAME, task.getName2() + " task executing.");
		// Execution begins with the thumbnail steps in OfflineDownloadTask.startTransfer, which
		// reach the actual file transfer only later, from downloadFile.
		task.startTransfer(((SyncApplication)getApplication()).getApiClient(), this);
	}

	/** {@inheritDoc} */
	@Override
	public final void onTransferFailed(FileTransferTask task)
	{
		Logger.debug(NAME, task.getName2() + " task failed.");
		// After a failure the handler is replaced by an empty one, so the tasks still queued in it
		// are not run; the next cancelTasksForNonOfflineFiles call enqueues the outstanding files
		// again.
		taskQueue = new TransferHandler(this);
	}

	/** {@inheritDoc} */
	@Override
	public final void onTransferPaused(FileTransferTask task)
	{
		Logger.debug(NAME, task.getName2() + " task interrupted.");
		// The paused task is kept in the static currentTask and every queued task is cancelled;
		// cancelTasksForNonOfflineFiles later enqueues it first if its item is still marked.
		currentTask = (OfflineDownloadTask) task;
		taskQueue.cancelAll();
		taskQueue = new TransferHandler(this);
		
		taskManager.setPaused();
	}

	/** {@inheritDoc} */
	@Override
	public final boolean isAborted()
	{
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public final void onTransferCompleted(FileTransferTask task)
	{
		// store the downloaded version in the offline folder
		ContentMedia item = ((OfflineDownloadTask)task).getItem();
		// The item is set to state 2 before the version file is written, so a failed write still
		// leaves it marked as stored.
		SyncDatabase.setOfflineState(item.uniqueKey, 2, database);
		
		String offlineFolderStr = OfflineState.getItemPath(item);
		// The file named version in the item's offline folder holds versionId as decimal text, so
		// a versionId of 17 is stored as the characters 17. Any existing file is deleted before it
		// is written again.
		File offlineVersion = new File(offlineFolderStr, "version");
		
		if (offlineVersion.exists())
		{
			offlineVersion.delete();
		}
		
		FileOutputStream out = null;
		try
		{
			out = new FileOutputStream(offlineVersion);
			out.write(String.valueOf(item.versionId).getBytes());
		} catch (IOException e)
		{
			e.printStackTrace();
		} finally
		{
			if (out != null)
			{
				try
				{
					out.close();
				} catch (IOException e)
				{}
			}
		}
		Logger.debug("OfflineFileVersion", "Saved version: " + item.versionId);
		
        Logger.debug(NAME, item.path + " successfully set to offline");
	}
	
	/** {@inheritDoc} */
	@Override
	public final void onQueueFinished(final FileTransferTask task, final long count, final long errorcount)
	{
		/*
		 * Check and stop tasks that have been set to not offline
		 */
		cancelTasksForNonOfflineFiles();
	}

	/** {@inheritDoc} */
	@Override
	public final void onBytesTransferred(final long size)
	{
		// Each transferred chunk triggers addProgress on the shared tracker under
		// DOWNLOADING_FILES, with both numeric arguments set to zero.
		taskManager.addProgress(SyncState.DOWNLOADING_FILES, 0, 0);
	}
}
