/*
 * Holds the state shared by upload and download tasks: source uri, target folder, listener,
 * notifier, the running request, byte progress and a cancelled flag. Subclasses supply the
 * ProgressTracker, the transfer type and startTransfer. Progress reports go straight to the
 * listener, while errors are posted to a Handler and handled by FailureNotifier.
 */
package com.telteno.mobile.sync.filetransfer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.telteno.mobile.backend.request.BackendRequest;
import com.telteno.mobile.backend.login.FsioSessionWrapper;
import com.telteno.mobile.sync.notification.ProgressTracker;
import com.telteno.mobile.sync.notification.SyncState;
import com.telteno.mobile.sync.util.TransferHandler;

import java.io.IOException;

public abstract class FileTransferTask {
	/**
	 * Created with the task, so it posts to the Looper of the thread that constructed the task.
	 */
	private final Handler handler = new Handler();

	public TransferListener listener;
	public TransferHandler notifier;

	private long bytesDone;
	protected long totalBytes;

    protected final Uri uri;
    protected final String folder;
    protected BackendRequest currentRequest;
    protected boolean cancelled;

    protected FileTransferTask(Uri uri, String path) {
        super();
        
        this.uri = uri;
        this.cancelled = false;
        
        // A null path becomes an empty folder, so subclasses can call folder methods without a
        // null check.
        if (path == null) {
            this.folder = "";
        } else {
            this.folder = path;
        }
    }
    
    public final void setListener(TransferListener listener) {
        this.listener = listener;
    }
    
    public final TransferHandler getNotifier() {
        return notifier;
    }
    
    public final void setNotifier(TransferHandler coordinator) {
        notifier = coordinator;
    }

    public String getName2() {
        return uri.getLastPathSegment();
    }
    
    @Override
    public int hashCode() {
        return uri.hashCode();
    }
    
    public void cancel(FsioSessionWrapper sessionController) {
        // Without a running request only the flag is set.
        if (currentRequest != null)
            sessionController.cancelRequest(currentRequest);
        
        cancelled = true;
    }
    
    protected void onProgress(long downloadedSize, long fileSize) {
        totalBytes = fileSize;
        bytesDone = downloadedSize;
    	
        // The counts are stored before the listener runs, on the caller's thread, so it sees the
        // new values.
        if (listener != null) {
            // Execute directly
            listener.onTransferPaused(this);
        }
    }

    protected final void onError(IOException e)
    {
        // Execute later
        handler.post(new FailureNotifier(this, e));
    }
    
    protected abstract ProgressTracker getStatusCallbacks();
    
    protected abstract SyncState getTransferType();
    
    public abstract void startTransfer(FsioSessionWrapper sessionController, Context context);
    
    public final void clearCancelled() {
        cancelled = false;
    }
    
    public void refresh() { }
}
