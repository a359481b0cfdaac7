/*
 * Downloads one ContentMedia item into a local folder. startTransfer picks a free file name and
 * streams into a timestamped temp file through an ExternalFileDownloadRequest or a
 * FileDownloadRequest. Completion goes to DownloadCallback and progress to
 * DownloadProgressListener. After a connection shutdown, DownloadCallback posts a retry on
 * handler2 and counts it in retryCount, and cancel removes a pending retry. Equality and hash
 * follow the item alone.
 */
package com.telteno.mobile.sync.filetransfer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.telteno.mobile.backend.request.HttpUrlRequest;
import com.telteno.mobile.backend.login.FsioSessionWrapper;
import com.telteno.mobile.backend.media.ContentMedia;
import com.telteno.mobile.backend.media.ExternalFileDownloadRequest;
import com.telteno.mobile.backend.media.FileDownloadRequest;
import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.notification.ProgressTracker;
import com.telteno.mobile.sync.notification.SyncState;
import com.telteno.mobile.sync.util.FileUtil;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileDownloadTask extends FileTransferTask {

    static final String TAG = "FileDownloadTask";
    
    /**
     * When false, an existing file is kept and the download gets a numbered name instead.
     */
    private final boolean overwrite;
    protected final boolean scanMedia;
    
    File destinationFile;
    File tempFile;
    
    protected final ContentMedia item;
    
    final Handler handler2;
    final Runnable retryRunnable;
    
    int retryCount;

    //------------------------------------------------------------------------------
    //
    //  Public methods
    //
    //------------------------------------------------------------------------------
    public FileDownloadTask(ContentMedia item, Uri uri, String path, boolean overwrite, boolean scanMedia) {
        super(uri, path);
        
        this.item = item;
        this.overwrite = overwrite;
        this.scanMedia = scanMedia;
        
        // Handler() binds to the constructing thread's Looper, so the delayed retry runs on that
        // thread, and the constructor needs a thread with a Looper.
        handler2 = new Handler();
        retryRunnable = new RetryRunnable(this);
    }
    
    @Override
    public int hashCode() {
        // Matches equals, which compares only the item, so tasks for the same item are equal
        // whatever their uri or folder.
        return item.hashCode();
    }
    
    @Override
    protected ProgressTracker getStatusCallbacks() {
        return FileTransferService.getDownloadStatus();
    }
    
    @Override
    protected final SyncState getTransferType() { return SyncState.DOWNLOADING_FILES; }


    @Override
    public final String getName2() {
        return item.name;
    }
    
    @Override
    public final void cancel(FsioSessionWrapper sessionController) {
        // Drops a retry that DownloadCallback may have scheduled, so a cancelled task is not
        // restarted 60 seconds later.
        if (handler2 != null && retryRunnable != null) {
            handler2.removeCallbacks(retryRunnable);
        }
        
        super.cancel(sessionController);
    }
    
    @Override
    public void startTransfer(FsioSessionWrapper sessionController, final Context context) {
        try {
            // Only the last path component of the item name is used, so the file lands directly in
            // folder.
            File targetFile = new File(folder, (new File(item.name)).getName());
            String targetFileName2 = StringUtils.removeExtension(targetFile.getPath());

            if (targetFile.exists() && !overwrite) {
                String ext = StringUtils.getExtension(targetFile.getPath());
                if (ext.length() > 0) {
                    ext = "." + ext;
                }

                // With photo.jpg taken, this tries photo(1).jpg, then photo(2).jpg, and so on
                // until a name is free.
                int retrycount = 1;
                do {
                    // Modify the name until a non-existing filename is found.
                    targetFile = new File( targetFileName2
                            + "(" + String.valueOf(retrycount) + ")" + ext);
                    retrycount++;
                } while (targetFile.exists());

            }
            destinationFile = targetFile;
            // Downloading 'target' path, but save to a tempfile instead.
            // Later, the temp file will be renamed to the target file.
            final String tempFileName = targetFileName2 + "-" +
                    Long.toString(System.currentTimeMillis()) + ".download";
            tempFile = new File(tempFileName);

            getStatusCallbacks().setCurrentItem(SyncState.DOWNLOADING_FILES, destinationFile.getName(), 0.0f);

            // Items available offline are fetched by a separate request type
            final HttpUrlRequest req;
            DownloadProgressListener listener = new DownloadProgressListener(this);
            if (FileUtil.isAvailableOffline(item)) {
                req = new ExternalFileDownloadRequest(tempFile, item, listener);
            } else {
                req = new FileDownloadRequest(item.getDownloadUrl(), tempFile, listener);
            }
            sessionController.sendRequest(req, new DownloadCallback(this, context));
            // Stored so that cancel in FileTransferTask can cancel this request.
            currentRequest = req;
        } catch (IOException e) {
            Logger.debug(TAG, e.getMessage() + " for " + item.title);
            // The failure is reported later through onError and FailureNotifier rather than thrown
            // to the caller.
            if (e instanceof FileNotFoundException) {
                String errMsg = context.getString(R.string.ERROR_FILE_CANNOT_BE_CREATED);
                // Report a readable message instead of the original one.
                onError(new FileNotFoundException(errMsg));
            } else {
                onError(e);
            }
        }
    }
    
    @Override
    public boolean equals(Object obj) {
        
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        
        FileDownloadTask o = (FileDownloadTask) obj;
        return item.equals(o.item);
    }
}
