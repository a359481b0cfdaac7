/*
 * Android service that runs user-requested uploads and downloads through two TransferHandler
 * queues, driven by intent actions. onStartCommand dispatches on the action. Uploads and downloads
 * are wrapped in tasks and enqueued. Cancel actions empty a queue. Pause moves the running and
 * pending uploads into the static pausedTasks list, and resume re-enqueues everything in it. The
 * queues call back through TransferCallback to start, cancel and reset tasks, while tasks report
 * to the service as their TransferListener. Progress is kept in two static ProgressTracker objects
 * that outlive any service instance.
 */
package com.telteno.mobile.sync.filetransfer;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.DocumentsContract;

import com.telteno.mobile.backend.media.ContentMedia;
import com.telteno.mobile.backend.metadata.DownloadUrlRetriever;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.notification.ProgressTracker;
import com.telteno.mobile.sync.notification.SyncNotificationFactory;
import com.telteno.mobile.sync.notification.SyncState;
import com.telteno.mobile.sync.util.FileUtil;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.TransferCallback;
import com.telteno.mobile.sync.util.TransferHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * This class receives download and upload requests from UI elements and manages
 * the whole process of downloading/uploading files.
 */
public class FileTransferService extends Service implements TransferListener,
		TransferCallback {

	public final static String ACTION_RESUME = FileTransferService.class
			.getName() + "_RESUME";

	public final static String ACTION_UPLOAD = FileTransferService.class
			.getName() + "_UPLOAD";

	public final static String ACTION_DOWNLOAD = FileTransferService.class
			.getName() + "_DOWNLOAD";

	public final static String ACTION_OPEN_WITH = FileTransferService.class
			.getName() + "_OPEN_WITH";

	public final static String ACTION_CANCEL_DOWNLOAD = FileTransferService.class
			.getName() + "_CANCEL_DOWNLOAD";

	public final static String ACTION_CANCEL_UPLOAD = FileTransferService.class
			.getName() + "_CANCEL_UPLOAD";

	public final static String ACTION_PAUSE_UPLOAD = FileTransferService.class
			.getName() + "_PAUSE_UPLOAD";

	public final static String EXTRA_TARGET_FOLDER = FileTransferService.class
			.getName() + "_TARGET_FOLDER";
	
	public final static String EXTRA_MEDIA_SCAN = FileTransferService.class
			.getName() + "_MEDIA_SCAN";

	/**
	 * Static so UI code can read progress through getUploadStatus and getDownloadStatus whether or
	 * not a service instance exists.
	 */
	private static final ProgressTracker uploadStatus = new ProgressTracker();

	private static final ProgressTracker downloadStatus = new ProgressTracker();

	/**
	 * Replaced by a fresh handler whenever a task is added while the queue is empty; see
	 * startDownload and startUpload.
	 */
	protected TransferHandler downloadQueue = new TransferHandler(this);

	protected TransferHandler uploadQueue = new TransferHandler(this);

	public static ProgressTracker getUploadStatus() {
		return uploadStatus;
	}

	public static ProgressTracker getDownloadStatus() {
		return downloadStatus;
	}

	/**
	 * Raw list of FileTransferTask objects waiting for ACTION_RESUME. It is static, so it is kept
	 * across service instances in the same process.
	 */
	protected static final ArrayList pausedTasks = new ArrayList();

	/**
	 * Stops the transfer of a task taken off its queue.
	 */
	public void prepareTask(FileTransferTask task) {
		// A null task is ignored; otherwise the task's cancel receives the application's API
		// client.
		if (task != null) {
			task.cancel(((SyncApplication) getApplication()).getApiClient());
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		Logger.debug("FileTransferService", "onCreate.");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY lets the system restart the service with a null intent, which this check
		// skips.
		if (intent != null) {
			final Uri target = intent.getData();
			final String targetFolder = intent
					.getStringExtra(EXTRA_TARGET_FOLDER);
			boolean startMediaScan = intent.getBooleanExtra(EXTRA_MEDIA_SCAN, false);

			final String action = intent.getAction();

			if (ACTION_RESUME.equals(action)) {
				Logger.debug("FileTransferService", "doResume.");

				// Working from a copy and clearing first lets tasks that pause again while
				// restarting be recorded anew instead of landing in the list being walked.
				ArrayList saved = new ArrayList();
				saved.addAll(pausedTasks);
				pausedTasks.clear();

				for (int i = 0; i < saved.size(); ++i) {
					FileTransferTask task = (FileTransferTask) saved.get(i);
					// Anything that is not a FileUploadTask is cast to FileDownloadTask, so
					// pausedTasks must hold only these two kinds.
					if (task instanceof FileUploadTask) {
						startUpload((FileUploadTask) task);
					} else {
						startDownload((FileDownloadTask) task);
					}

				}

			} else if (ACTION_DOWNLOAD.equals(action)
					|| ACTION_OPEN_WITH.equals(action)) {
				ContentMedia file = (ContentMedia) intent.getExtras().get(
						ContentMedia.class.getName());

				// The cache-directory default is used only on the offline path below; the direct
				// download receives targetFolder as given.
				String cacheDir;
				if (targetFolder == null) {
					cacheDir = getCacheDir().getAbsolutePath();
				} else {
					cacheDir = targetFolder;
				}
				if (FileUtil.isAvailableOffline(file)) {

					// Files available offline first fetch a download url; DownloadRequestListener
					// receives the target, folder and media-scan flag for the next step.
					DownloadUrlRetriever downloadUrlRetriever = new DownloadUrlRetriever(
							new DownloadRequestListener(this, target, cacheDir, startMediaScan));
					downloadUrlRetriever.retrieve(file);
				} else {
					FileDownloadTask downloadTask = new FileDownloadTask(file,
							target, targetFolder, false, startMediaScan);
					startDownload(downloadTask);
				}

			} else if (ACTION_UPLOAD.equals(action)) {
				FileUploadTask task;
				// The SDK check short-circuits, so isDocumentUri, added in KitKat, is called only
				// where it exists; other uris get a plain FileUploadTask.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
						&& DocumentsContract.isDocumentUri(this, target)) {
					task = new DocumentUploadTask(target, targetFolder);
				} else {
					task = new FileUploadTask(target, targetFolder);
				}

				startUpload(task);
			} else if (ACTION_CANCEL_DOWNLOAD.equals(action)) {
				downloadQueue.cancelAll();
				// Paused tasks of the cancelled kind, subclasses included through isInstance, are
				// dropped too, so a later resume does not restart them.
				removeTasksOfType(FileDownloadTask.class);
				downloadStatus.setCancelled();
			} else if (ACTION_CANCEL_UPLOAD.equals(action)) {
				uploadQueue.cancelAll();
				removeTasksOfType(FileUploadTask.class);
				uploadStatus.setCancelled();
			}
			else if (ACTION_PAUSE_UPLOAD.equals(action)) {
				Logger.debug("FileTransferService", "doPause.");
				
				
				// The running task is refreshed and moved to pausedTasks ahead of the pending
				// ones. Only after that is the queue cancelled and stopped.
				if (uploadQueue != null) {
					FileTransferTask activeTask = uploadQueue.getCurrentTask();
					if (activeTask != null) {
						activeTask.refresh();
						pausedTasks.add(activeTask);
						uploadQueue.removeTask(activeTask);
					}
					if (!uploadQueue.isIdle()) {
						pausedTasks.addAll(uploadQueue.getPendingTasks());
					}
					uploadQueue.cancelAll();
					uploadQueue.stopTasks();
				}
				uploadStatus.setPaused();
				
			}
		}
		return START_STICKY;
	}

	/**
	 * A download added to an empty queue starts a new batch with a fresh notification, a fresh
	 * handler and a reset tracker. After every enqueue the tracker count is set to the queue size.
	 */
	protected final boolean startDownload(FileDownloadTask task) {
		if (downloadQueue.size() == 0) {
			SyncNotificationFactory.createDownloadNotification(this);
			downloadQueue = new TransferHandler(this);
			downloadStatus.reset();
		}
		task.setNotifier(downloadQueue);
		task.setListener(this);
		boolean result = downloadQueue.enqueue(task);
		downloadStatus.setCount(SyncState.DOWNLOADING_FILES,
				downloadQueue.size());
		return result;
	}

	/**
	 * Same batch logic as startDownload, applied to the upload queue. It accepts any
	 * FileTransferTask, which is how resumed and newly created upload tasks arrive.
	 */
	protected boolean startUpload(FileTransferTask task) {
		if (uploadQueue.size() == 0) {
			SyncNotificationFactory.createUploadNotification(this);
			uploadQueue = new TransferHandler(this);
			uploadStatus.reset();
		}
		task.setNotifier(uploadQueue);
		task.setListener(this);
		boolean result = uploadQueue.enqueue(task);
		uploadStatus.setCount(SyncState.UPLOADING_FILES,
				uploadQueue.size());
		return result;
	}

	@Override
	public void onDestroy() {
		Logger.debug("FileTransferService", "onDestroy.");
	}

	@Override
	public void onTaskCanceled(Object task) {
		// The cast assumes the queues only ever hold FileTransferTask objects.
		prepareTask((FileTransferTask) task);
	}

	@Override
	public final void onTaskQueued(Object task) {
		((FileTransferTask) task).clearCancelled();
	}

	@Override
	public final void onTaskExecuting(Object task) {
		((FileTransferTask) task).startTransfer(((SyncApplication) this
				.getApplication()).getApiClient(), this);
	}

	@Override
	public final Context getContext() {
		return this;
	}

	@Override
	public void onQueueFinished(FileTransferTask task, long totalSize, long completedSize) {

	}

	@Override
	public void onTransferFailed(FileTransferTask task) {
		// A download that cannot start ends the downloads queued after it; uploads go on.
		if (task instanceof FileDownloadTask) {
			downloadQueue.cancelAll();
		}
	}

	@Override
	public void onTransferPaused(FileTransferTask task) {
		// A paused download leaves its queue, as a paused upload does, so the files after it wait
		// for the resume instead of ending the pause.
		pausedTasks.add(task);
		downloadQueue.removeTask(task);
	}

	@Override
	public void onTransferCompleted(FileTransferTask fileTransferTask) {
	}

	@Override
	public void onBytesTransferred(long bytesDone) {
	}

	public static void clearPausedTasks() {
		pausedTasks.clear();
	}

	private static void removeTasksOfType(Class type) {
		final List toRemove = new ArrayList();
		for (FileTransferTask task : (ArrayList<FileTransferTask>) pausedTasks) {
			if (type.isInstance(task)) {
				toRemove.add(task);
			}
		}
		pausedTasks.removeAll(toRemove);
	}

	@Override
	public boolean isAborted() {
		return false;
	}
	
	public static boolean hasPausedTasks() {
		return !pausedTasks.isEmpty();
	}

}
