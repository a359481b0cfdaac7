/*
 * Uploads one local file, taken from the uri's path, to a remote folder through a FileUploader.
 * startTransfer builds the remote path and starts the uploader with an UploadCallback for
 * completion and a FileUploadProgressListener for progress, keeping the uploader in request. The
 * upload ID is copied from the uploader on refresh and on each progress report and passed into the
 * next start. Equality uses uri and folder.
 */
package com.telteno.mobile.sync.filetransfer;

import android.content.Context;
import android.net.Uri;

import com.telteno.mobile.backend.login.FsioSessionWrapper;
import com.telteno.mobile.backend.media.FileUploader;
import com.telteno.mobile.sync.ErrorMessages;
import com.telteno.mobile.sync.notification.ProgressTracker;
import com.telteno.mobile.sync.notification.SyncState;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class FileUploadTask extends FileTransferTask {
    
    protected long size = -1;
	protected String uploadId;
    protected FileUploader request;
    
	//------------------------------------------------------------------------------
	//
	//  Public methods
	//
	//------------------------------------------------------------------------------
	public FileUploadTask(Uri uri, String path) {
		super(uri, path);
	}

	public final String getUploadId() {
		return uploadId;
	}

	public final void setUploadId(String uploadId) {
		this.uploadId = uploadId;
	}

	@Override
	protected ProgressTracker getStatusCallbacks() {
		return FileTransferService.getUploadStatus();
	}
	
	@Override
	protected SyncState getTransferType() {
		return SyncState.UPLOADING_FILES;
	}
	
	@Override
	public final void refresh() {
	    super.refresh();

	    if(request != null) {
	    	// Copies the uploader's current ID so that a later startTransfer passes it to start.
	    	uploadId = request.getUploadId();
	    }
	}

	@Override
	public void startTransfer(FsioSessionWrapper sessionController,
			Context context) {
		try {
    		final File file = new File(uri.getPath());

    		FileUploader req;
    		req = new FileUploader(sessionController, new UploadCallback(this, file));
   
    		// Create the target remote path
    		final String remoteName = file.getName();
    		StringBuilder builder = new StringBuilder();
    		
    		// Folder "photos" and "/photos/" both give "/photos/<name>"; an empty folder gives the
    		// default "/devices/Web/<name>".
    		if (folder != null && folder.length() > 0)
    		{
    			// Upload to specific folder
    			if (!folder.startsWith("/"))
    			{
    				builder.append("/");
    			}
	
    			builder.append(folder);
    			if (!folder.endsWith("/"))
    			{
    				builder.append("/");
    			}
    		}
    		else
    		{
    			// Default folder
    			builder.append("/devices/Web");
    			if (!"/devices/Web".endsWith("/"))
    			{
    				builder.append("/");
    			}
    		}

    		builder.append(remoteName);
    		final String remotePath = builder.toString();
    		
    		final Date lastModified = new Date(file.lastModified());
    		
    		getStatusCallbacks().setCurrentItem(this.getTransferType(), this.getName2(), 0.0f);
    		
            // The stored upload ID is passed along; it is null unless set or copied from an
            // earlier uploader.
            req.start(remotePath, Uri.fromFile(file), file.length(),
                    getUploadId(), new FileUploadProgressListener(this, file));


    		// The uploader is kept in request, not currentRequest, so cancel stops it through
    		// request.cancel rather than through the base class.
    		request = req;
    	}
    	catch (IOException e)
    	{
    		// Unlike onError, this reports the failure at once, and it needs listener to be set.
    		getStatusCallbacks().addItemName(this.getTransferType(), ErrorMessages.getErrorMessage(listener.getContext(), e));
    		getStatusCallbacks().setFailed();
    		
    		notifier.failTask(this);
    	}
	}

	@Override
	public final void cancel(FsioSessionWrapper sessionController) {
	    super.cancel(sessionController);
	    
	    if (request != null)
	    	request.cancel();
	}
	
	@Override
	protected final void onProgress(long downloadedSize, long fileSize) {
	    super.onProgress(downloadedSize, fileSize);
	    
        // Progress reports also refresh the upload ID, after the base class has stored the counts
        // and notified the listener.
        if( request != null )
	        uploadId = request.getUploadId();
	}
	
	/**
	 * Upload tasks for the same file (uri) and folder are equal
	 */
	@Override
	public boolean equals(Object obj) {
		
		if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        
        FileUploadTask o = (FileUploadTask)obj;
        return uri.equals(o.uri) && folder.equals(o.folder);
	}
}
