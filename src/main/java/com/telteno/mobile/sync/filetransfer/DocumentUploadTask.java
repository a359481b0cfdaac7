/*
 * Uploads a document picked through the Storage Access Framework. The constructor queries the
 * document provider once for display name, MIME type, last-modified value and size, and later code
 * relies on those fields. startTransfer builds the target path from the folder and display name
 * and starts a FileUploader; DocumentUploadCallback handles the outcome and UploadProgressListener
 * the progress. A failure to start marks the tracker failed and cancels the whole queue.
 */
package com.telteno.mobile.sync.filetransfer;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import com.telteno.mobile.backend.media.FileUploader;
import com.telteno.mobile.backend.login.FsioSessionWrapper;
import com.telteno.mobile.sync.ErrorMessages;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.util.Logger;

import java.io.IOException;
import java.util.Date;

import junit.framework.Assert;

/**
 * A document upload task that supports SAF Intents. Additional document related
 * parameters will be detected and set automatically.
 */
public class DocumentUploadTask extends FileUploadTask {

    private static final String TAG = DocumentUploadTask.class.getSimpleName();

    private String fileName;

    private String mimeType;

    private String lastModified;

    /**
     * Size from the provider, or -1 when its size column is null. It is package-visible so the
     * callback and the progress listener can use it as the fallback total.
     */
    long fileSize;

    public DocumentUploadTask(Uri uri, String folder) {
        super(uri, folder);

        Context context = SyncApplication.getAppContext();
        // Construction throws an assertion error unless the uri is a document uri, so callers must
        // check DocumentsContract.isDocumentUri first.
        Assert.assertTrue("Uri not pointing to a document.", DocumentsContract.isDocumentUri(context, this.uri));

        Cursor cursor = context.getContentResolver().query(this.uri, null, null, null, null);
        try {
            // A null or empty cursor leaves every field at its default, so fileName stays null and
            // fileSize 0.
            if (cursor != null && cursor.moveToFirst()) {
                fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                mimeType = cursor.getString(cursor.getColumnIndex(DocumentsContract.Document.COLUMN_MIME_TYPE));
                lastModified = cursor.getString(cursor.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED));

                int sizeColumn = cursor.getColumnIndex(OpenableColumns.SIZE);
                // The size is read as a string and parsed, with "-1" standing in for a null
                // column.
                String size = cursor.isNull(sizeColumn) ? "-1" : cursor.getString(sizeColumn);
                fileSize = Long.parseLong(size);
                Logger.debug(TAG, "File details: " + fileName + " " + mimeType + " (" + fileSize + ") " + lastModified);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public final String getName2() {
        return fileName;
    }

    @Override
    public final void startTransfer(FsioSessionWrapper client, final Context context) {
        try {
            FileUploader uploadCmd = new FileUploader(client, new DocumentUploadCallback(this));

            String destFileName = fileName;
            StringBuilder targetPathBuilder = new StringBuilder();
            // Slashes are added only where missing: folder "Docs" becomes "/Docs/" and "/Docs/"
            // stays as is, before the display name is appended.
            if (folder != null && folder.length() > 0) {
                if (!folder.startsWith("/")) {
                    targetPathBuilder.append("/");
                }
                targetPathBuilder.append(folder);
                if (!folder.endsWith("/")) {
                    targetPathBuilder.append("/");
                }
            } else {
                // Without a folder the target is /devices/Web/ followed by the display name.
                String defaultFolder = "/devices/Web";
                targetPathBuilder.append(defaultFolder);
                if (!defaultFolder.endsWith("/")) {
                    targetPathBuilder.append("/");
                }
            }

            targetPathBuilder.append(destFileName);
            String targetPath = targetPathBuilder.toString();
            // Providers may leave the last-modified column out.
            Date lastModifiedDate = lastModified != null ? new Date(Long.parseLong(lastModified)) : null;

            getStatusCallbacks().setCurrentItem(getTransferType(), fileName, 0);
            // The tracker shows the file at zero progress just before the upload starts; the
            // inherited uploadId is passed along as is.
            uploadCmd.start(targetPath, uri, fileSize, uploadId, new UploadProgressListener(this));
            request = uploadCmd;
        } catch (IOException e1) {
            getStatusCallbacks().addItemName(getTransferType(),
                    ErrorMessages.getErrorMessage(listener.getContext(), e1));
            getStatusCallbacks().setFailed();
            notifier.cancelAll();
        }
    }

}
