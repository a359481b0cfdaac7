package com.telteno.mobile.sync;

import android.app.Service;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.IBinder;

import com.telteno.mobile.analytics.AnalyticsWrapper;
import com.telteno.mobile.backend.request.BackendRequest;
import com.telteno.mobile.backend.media.ContentMedia;
import com.telteno.mobile.backend.media.ContentType;
import com.telteno.mobile.backend.media.FilePathRequest;
import com.telteno.mobile.backend.media.collection.CollectionBatch;
import com.telteno.mobile.backend.media.request.BaseRequest;
import com.telteno.mobile.backend.media.lists.ListInfo;
import com.telteno.mobile.backend.media.collection.ListItemBatch;
import com.telteno.mobile.sync.database.SyncDatabase;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import junit.framework.Assert;

import org.json.JSONException;

/**
 * Service responsible for removing flagged files, lists, and list items from the backend.
 */
public class DeleteService extends Service {
	
	/** Current step of the delete process. */
	static DeleteState state;
	
	/** Paths that were failed be deleted. */
	final Set failedPaths = new HashSet();
	
	/** Number of files that were skipped. */
	long skippedCount = 0;

	/**
	 * Non-null while a backend request is in flight. processNextState returns without doing
	 * anything until it is cleared again.
	 */
	BackendRequest currentRequest;

	/**
	 * Queue for the current stage. processNextState replaces it for each stage and requires it to
	 * be empty before doing so.
	 */
	Set pendingPaths = new HashSet();

	/** Starts the delete process from the first step. */
	static void startDelete(DeleteService service) {
		// The state is static, so it is shared by every instance of the service.
		state = DeleteState.DELETING_FILES;
		service.processNextState();
	}

	/** Clears the pending backend request. */
	static BackendRequest clearCurrentRequest(DeleteService service) {
		service.currentRequest = null;
		return null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		/** Client is not allowed to bind to this service. */
		return null;
	}
	
	/**
	 * Start the delete process when the service has been started.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Posting runs the work only after onStartCommand has returned. The handler uses the
		// calling thread's looper, which for service callbacks is the main thread.
		new Handler().post(new DeleteServiceTask(this));
		// If the process is killed, the system does not recreate the service for this command.
		return START_NOT_STICKY;
	}

	/**
	 * Starts/continues file deletion process. This method will contact the server and make a deletion request
	 * for a file that is flagged for removal. 
	 */
	final void deleteNextFile() {
		// An empty queue makes next() throw NoSuchElementException, which is how this method
		// detects the end of a round.
		try {
			String path = (String) pendingPaths.iterator().next();

			ContentMedia media = SyncDatabase.getFileByPath(path,
					((SyncApplication) SyncApplication.getAppContext())
							.getPrimaryDatabase());
			
			if (media == null) {
				/** Skip the file. */
				Logger.warn("DeleteService", "deleteNextFile: file " + path
						+ " not found, skip to next");
				// Each missing file recurses once, so the depth equals the number of consecutive
				// paths that are not found.
				pendingPaths.remove(path);
				skippedCount++;
				currentRequest = null;
				deleteNextFile();
				return;
			}

			ContentType type = media.type;
			// Assigned before sending so that any processNextState call made meanwhile returns
			// early.
			currentRequest = new FilePathRequest(path);

			((SyncApplication) this.getApplication()).getApiClient().sendRequest(
					currentRequest, new FileDeleteCallback(this, type, path));
		} catch (java.util.NoSuchElementException ex) {
			// Done with one round.
			Logger.info("DeleteService", "No more files to delete.");
			SQLiteDatabase db = ((SyncApplication) this.getApplication())
					.getPrimaryDatabase();

			// Failed paths are handed back to the database and reported once per round. Clearing
			// failedPaths keeps them out of the list and list-item stages.
			if (failedPaths.size() > 0) {
				SyncDatabase.clearFilesMarkedForDeletion((String[]) failedPaths
						.toArray(new String[] {}), db);
				Intent i = DialogActivity
						.createErrorIntent(
								this,
								getResources()
										.getString(
												R.string.ERROR_DELETE_FAILED_TITLE_ANDROID));
				this.startActivity(i);
				failedPaths.clear();
			}

			processNextState();
		}
	}

	/** The batch will be removed from the queue. */
	private List takePendingBatch() {
		// At most 100 paths per batch. For example, 250 pending paths are taken as 100, 100, 50
		// and then an empty batch. HashSet order is unspecified, so which paths go first is not
		// fixed.
		int batchSize = Math.min(pendingPaths.size(), 100);

		List batch = new ArrayList();
		
		for (Object path: pendingPaths) {
			batch.add(path);
			if (batch.size() >= batchSize)
				break;
		}

		// Removing the batch here means a path is never sent twice, even if its request fails.
		pendingPaths.removeAll(batch);

		return batch;
	}

	/**
	 * Starts/continues collections deletion process. This method will send the current batch of
	 * collections to the server for deletion.
	 */
	final void deleteCollections() {
		
		List paths = takePendingBatch();

		List infoList = new ArrayList(paths.size());
		for (Object p : paths) {
			infoList.add(new ListInfo((String) p));
		}

		// A count of zero means the queue is drained. Only then does the finally block report
		// failures and move to the next stage.
		final int count = paths.size();

		try {
			if (count > 0) {
				CollectionBatch batch = new CollectionBatch(infoList);
				currentRequest = new BaseRequest(batch);
				((SyncApplication) this.getApplication()).getApiClient().sendRequest(
						currentRequest, new DeleteListsCallback(this, count, count));
			}
		} catch (JSONException e) {
			Logger.error("DeleteService", "Could not delete collections " + e);
			failedPaths.addAll(paths);
			// On a JSON error the batch is recorded as failed and the next batch is tried. Only
			// the innermost call, which sees an empty batch, advances the state; outer finally
			// blocks see count > 0 and do nothing.
			deleteCollections();
		} finally {
			if (count <= 0) {
				if (failedPaths.size() > 0) {
					SQLiteDatabase db = ((SyncApplication) this
							.getApplication()).getPrimaryDatabase();
					SyncDatabase.clearListDeletionFlags(
							(String[]) failedPaths.toArray(new String[] {}), db);
					Intent i = DialogActivity
							.createErrorIntent(
									this,
									getResources()
											.getString(
													R.string.ERROR_REMOVE_COLLECTION_FAILED_TITLE_ANDROID));
					this.startActivity(i);
					failedPaths.clear();
				}
				processNextState();
			}
		}
	}

	/**
	 * Starts/continues list item deletion process. This method will send the current batch of
	 * list items to the server for deletion.
	 */
	final void deleteListItems() {
		
		List paths = takePendingBatch();
		final int count = paths.size();

		try {

			if (count > 0) {
				ListItemBatch batch = new ListItemBatch(paths);
				currentRequest = new BaseRequest(batch);
				((SyncApplication) this.getApplication()).getApiClient().sendRequest(
						currentRequest, new DeleteListItemsCallback(this, count, count));
			}
		} catch (JSONException e) {
			Logger.error("DeleteService", "Could not delete list items " + e);
			failedPaths.addAll(paths);
			// Same pattern as deleteCollections: only the call that finds the queue empty reports
			// failures and advances.
			deleteListItems();
		} finally {
			if (count <= 0) {
				if (failedPaths.size() > 0) {
					SQLiteDatabase db = ((SyncApplication) this
							.getApplication()).getPrimaryDatabase();

					/** In case of failed paths we must clear the flag for each item. */
					List items = new ArrayList();
					for (Object path : failedPaths) {
						// Failed list items are queued as strings and converted to numeric ids for
						// the database call.
						long item = StringUtils.toLong((String) path);
						items.add(Long.valueOf(item));
					}

					SyncDatabase.clearListItemDeletionFlags(items, db);
					Intent i = DialogActivity
							.createErrorIntent(
									this,
									getResources()
											.getString(
													R.string.ERROR_REMOVE_FROM_COLLECTION_FAILED_TITLE_ANDROID));
					this.startActivity(i);
					failedPaths.clear();
				}
				processNextState();
			}
		}
	}

	/**
	 * Picks the next delete task based on current state and performs it.
	 */
	final void processNextState() {
		// Another step is still waiting on the backend, and continuing now would start a second
		// request.
		if (currentRequest != null)
			return;

		// Assert.assertTrue throws AssertionFailedError if the queue still holds paths.
		Assert.assertTrue("Continuing delete while queue is not empty",
				pendingPaths.isEmpty());
		// NOTE: we only process one action at the time. Either files, lists or
		// list items.

		Logger.info("DeleteService", "Continue delete. Next: " + state.toString());

		// Each case sets state to the following stage before doing its own work, and falls through
		// when nothing is pending. For example, from DELETING_FILES with no files and no lists,
		// this call loads list items and leaves state at STOPPING.
		switch (state) {
		case DELETING_FILES:
			state = DeleteState.DELETING_LISTS;
			pendingPaths = SyncDatabase
					.getFilesMarkedForDeletion(((SyncApplication) this
							.getApplication()).getPrimaryDatabase());

			if (!pendingPaths.isEmpty()) {
				// skippedCount is reset only when a file round actually starts.
				skippedCount = 0;
				deleteNextFile();
				return;
			} else {
				Logger.info("DeleteService",
						"No files to delete. Next: " + state.toString());
			}
		case DELETING_LISTS:
			state = DeleteState.DELETING_LIST_ITEMS;
			pendingPaths = SyncDatabase
					.getListsMarkedForDeletion(((SyncApplication) this
							.getApplication()).getPrimaryDatabase());

			if (!pendingPaths.isEmpty()) {
				deleteCollections();
				return;
			} else {
				Logger.info("DeleteService",
						"No list to delete. Next: " + state.toString());
			}
		case DELETING_LIST_ITEMS:
			state = DeleteState.STOPPING;
			pendingPaths = SyncDatabase
					.getListItemsMarkedForDeletion(((SyncApplication) this
							.getApplication()).getPrimaryDatabase());

			if (!pendingPaths.isEmpty()) {
				deleteListItems();
				return;
			} else {
				Logger.info("DeleteService",
						"No list items to remove. Next: " + state.toString());
			}
		case STOPPING:
			state = DeleteState.STOPPED;
		// Reached from STOPPING by fall-through, and directly for any other state, including
		// STOPPED.
		default:
			AnalyticsWrapper.flushDeleteQueue();
			stopSelf();
		}
	}
}
