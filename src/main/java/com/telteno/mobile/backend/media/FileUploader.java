/*
 * Uploads one file or document in chunks, resumes a partial upload by asking the server how many
 * bytes it holds, and retries with growing delays after failures. start records the file and its
 * size, checks that it exists and hashes plain files. proceedUpload then sends either an offset
 * query or the next chunk, and onRequestDone advances the byte count, chooses to go on, retry or
 * give up, and finally reports to the callback. A watchdog restarted on each progress event
 * cancels a stalled request through UploadTimeoutTask, and ProceedUploadTask runs delayed retries;
 * both use the package-private fields. start asserts that no earlier upload is still set.
 */
package com.telteno.mobile.backend.media;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.DocumentsContract;

import com.telteno.mobile.backend.login.FsioSessionWrapper;
import com.telteno.mobile.backend.request.BackendRequest;
import com.telteno.mobile.backend.request.RequestListener;
import com.telteno.mobile.error.ErrorCode;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.backup.BackupService;
import com.telteno.mobile.sync.offline.OfflineState;
import com.telteno.mobile.sync.util.DelayTimer;
import com.telteno.mobile.sync.util.HashUtil;
import com.telteno.mobile.sync.util.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;

import junit.framework.Assert;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.HttpHostConnectException;

public final class FileUploader
implements RequestListener, TransferController {

    private static final String TAG_NAME = "FsioUploader";

    /**
     * Package-private so UploadTimeoutTask can cancel a stalled request through it.
     */
    final FsioSessionWrapper backend;

    private final RequestListener callback;

    /**
     * Bytes the server is taken to hold: replaced by the server's figure after an offset query and
     * raised by chunkSize after each successful chunk.
     */
    private long bytesUploaded;

    private long totalBytes;

    private String fileName;

    private long maxChunkSize;

    /**
     * Length of the chunk in flight; it is added to bytesUploaded only when that chunk succeeds.
     */
    private long chunkSize;

    private String uploadId; // identifier of the partial upload

    /**
     * The chunk request last sent; start requires it to be null, and it is cleared when the upload
     * completes.
     */
    private UploadCommand currentUpload;

    /**
     * An active request. This can be an UploadOffsetRequest or an
     * UploadCommand.
     */
    BackendRequest activeRequest;

    /**
     * MD5 of a plain file, sent with the first chunk and cleared after the first successful chunk;
     * it stays null for document URIs.
     */
    private String resumeToken;

    private Uri uri;

    /**
     * When true, the next proceedUpload asks the server for its offset instead of sending data.
     */
    boolean checkUploadStatus;

    private UploadOffsetRequest statusRequest;

    private TransferController progressListener;

    private String resultToken;

    private long serverFileSize; // version id.

    /**
     * Consecutive retries; a successful chunk resets it to zero.
     */
    private int retryCount;
    private final Handler retryHandler;
    private final Runnable retryTask;
    /**
     * Set by error handling and by the timeout task, so the next retry waits instead of running at
     * once.
     */
    boolean retryDelayed;

    private final Handler timeoutHandler;
    /**
     * Watchdog for a stalled transfer; package-private so the timeout task can clear it when it
     * fires.
     */
    DelayTimer timeoutTimer;
    private long timeoutMillis;

    public FileUploader(final FsioSessionWrapper backend_,
            final RequestListener callback_) {
        this(backend_, callback_, SyncApplication.getPartialUploadChunkSize());
    }

    /**
     * Both Handlers bind to the calling thread's Looper, so the uploader must be built on a Looper
     * thread, and delayed retries and timeouts run on that thread.
     */
    private FileUploader(final FsioSessionWrapper backend_,
            final RequestListener callback_, final long maxChunkSize_) {
        backend = backend_;
        callback = callback_;
        bytesUploaded = 0;
        maxChunkSize = maxChunkSize_;
        if (maxChunkSize == 0) {
            maxChunkSize = 1048576l; // default to 1MB limit if zero is set.
        }
        activeRequest = null;
        resumeToken = null;
        checkUploadStatus = false;
        progressListener = null;
        retryCount = 0;
        retryDelayed = false;
        retryHandler = new Handler();
        retryTask = new ProceedUploadTask(this);
        timeoutHandler = new Handler();
        // Allowed silence between progress events, 30 seconds, before the timeout task cancels and
        // retries.
        timeoutMillis = 30000;
    }

    /**
     * A non-null uploadId_ resumes an earlier upload, so the first request is an offset query. A
     * missing file is raised as a FileNotFoundException without a declaration. The MD5 of a plain
     * file is computed here, before any request is sent.
     */
    public final void start(final String fileName_, final Uri fileUri,
            final long fileSize,
            final String uploadId_, final TransferController listener) throws IOException {
        Assert.assertNull(currentUpload);
        fileName = fileName_;
        uri = fileUri;
        uploadId = uploadId_;
        resumeToken = null;
        totalBytes = fileSize;
        progressListener = listener;
        checkUploadStatus = uploadId != null;

        // Document URIs are checked only from API 19 on. There the size is queried through
        // DocumentUpload instead of the file system, and no digest is taken, so the first chunk
        // carries data.
        boolean isDocumentUri = Build.VERSION.SDK_INT >= 19
                && DocumentsContract.isDocumentUri(
                        SyncApplication.getAppContext(), uri);
        if (isDocumentUri) {
            if (DocumentUpload.queryFileSize(uri) <= 0) {
                FileNotFoundException ex
                        = new FileNotFoundException("Document: " + uri);
                Logger.error(TAG_NAME, "File not found: " + ex);
                // The callers handle it as the IOException start declares.
                throw FileUploader.<RuntimeException>sneakyThrow(ex);
            }
        } else {
            checkFileExists(new File(uri.getPath()));
            // The content digest goes with an empty first chunk, so the server can answer that it
            // holds the file already.
            resumeToken = HashUtil.getFileMd5(uri.getPath());
        }

        proceedUpload();
    }

    /**
     * Raises FileNotFoundException unchecked through sneakyThrow, so callers get it although this
     * method declares nothing.
     */
    private static void checkFileExists(File file) {
        if (!file.exists()) {
            FileNotFoundException ex
                    = new FileNotFoundException("File: " + file.getAbsolutePath());
            Logger.error(TAG_NAME, "File not found: " + ex);
            throw FileUploader.<RuntimeException>sneakyThrow(ex);
        }
    }

    public final String getUploadId() {
        return uploadId;
    }

    /**
     * Drops a pending delayed retry and the request in flight and resets the byte count. The
     * callback is not told, and uploadId is kept.
     */
    public final void cancel() {
        if (retryHandler != null && retryTask != null) {
            retryHandler.removeCallbacks(retryTask);
        }
        if (activeRequest != null) {
            backend.cancelRequest(activeRequest);
            activeRequest = null;
        }
        bytesUploaded = 0;
    }

    /**
     * Chooses the next step from the shared state: an offset query when a resume check is pending,
     * otherwise the next chunk while bytes remain or the file is empty. When a positive totalBytes
     * has been fully uploaded it sends nothing.
     */
    void proceedUpload() {

        Logger.debug(TAG_NAME, "proceedUpload: upload id:" + uploadId
                + ", check upload status:" + checkUploadStatus);
        // A check cannot be asked without an id, so the upload restarts from byte zero.
        if (checkUploadStatus && uploadId == null) {
            Logger.warn(TAG_NAME, "check instructed, but id is null,"
                    + " bytes uploaded: " + bytesUploaded + ", uri: " + fileName);
            bytesUploaded = 0l;
            checkUploadStatus = false;
        }

        if (checkUploadStatus && uploadId != null) {
            statusRequest = new UploadOffsetRequest(uploadId);
            activeRequest = statusRequest;
            backend.sendRequest(statusRequest, this);
            return;
        } else if (bytesUploaded < totalBytes || totalBytes == 0) {
            long offset = bytesUploaded;
            if (bytesUploaded == 0l && resumeToken != null) {
                // With a nonnegative size this is always 0, so the first request carries only the
                // digest.
                chunkSize = Math.min(totalBytes, 0l); // empty first chunk
                Logger.debug(TAG_NAME, "first chunk size: " + chunkSize);
            } else {
                // For example, with a 1048576-byte limit, totalBytes 2621440 and 2097152 bytes
                // sent, min(3145728, 2621440) - 2097152 gives a last chunk of 524288 bytes.
                chunkSize = Math.min(bytesUploaded + maxChunkSize, totalBytes)
                        - bytesUploaded; // next_offset - offset
            }
            // end is the inclusive last byte: offset 2097152 and chunk 524288 give 2621439. An
            // empty chunk at offset 0 gives -1, which is clamped to 0.
            long end = chunkSize + offset - 1;
            if (end < 0) {
                end = 0; // 0-byte file
            }

            Logger.debug(TAG_NAME, "Uploading from Uri: " + uri);

            boolean isDocumentUri = Build.VERSION.SDK_INT >= 19
                    && DocumentsContract.isDocumentUri(
                            SyncApplication.getAppContext(), uri);

            if (isDocumentUri) {
                try {
                    currentUpload = new DocumentUpload(
                            uploadId, fileName, uri, offset, end, resumeToken, this);
                    activeRequest = currentUpload;
                    backend.sendRequest(currentUpload, this);
                } catch (IOException ex) {
                    Logger.error(TAG_NAME, "access failure: " + ex);
                }
            } else {
                try {
                    File file = new File(uri.getPath());
                    currentUpload = new FileUpload(
                            uploadId, fileName, file, offset, end, resumeToken, this);
                    activeRequest = currentUpload;
                    backend.sendRequest(currentUpload, this);
                } catch (IOException ex) {
                    Logger.error(TAG_NAME, "access failure: " + ex);
                }
            }
        }
    }

    /**
     * Ends the upload: stops the watchdog and passes the failed request to the callback.
     */
    private void giveUpUpload(final BackendRequest request) {
        Logger.error(TAG_NAME, "giving up on upload");
        cancelTimeout();
        callback.onRequestDone(request);
    }

    /**
     * Allows seven retries. retryCount is 0 to 6 at the check, so the eighth failure gives up. A
     * delayed retry waits 2^retryCount seconds after the increment, 2 s the first time and 128 s
     * the seventh. When offline it only broadcasts a pause intent, neither retrying nor giving up,
     * and the count is unchanged.
     */
    void retryUpload(final BackendRequest request) {
        Logger.debug(TAG_NAME, "retry count: " + retryCount);
        if (OfflineState.isOffline()) {
            Intent pauseIntent = new Intent(SyncApplication.PAUSE_KEY);
            SyncApplication.getAppContext().sendBroadcast(pauseIntent);
        } else if (retryCount <= 6) {
            retryCount++;
            if (retryDelayed) {
                final int delayInSeconds = (int) Math.pow(2, retryCount);
                Logger.debug(TAG_NAME, retryCount + ". retry after: "
                        + delayInSeconds + "s");
                retryHandler.postDelayed(retryTask, delayInSeconds * 1000);
                retryDelayed = false;
            } else {
                proceedUpload();
            }
        } else {
            giveUpUpload(request);
        }
    }

    /**
     * Maps a backend or derived error code to whether to retry. The retried codes, 149, 153, 1001,
     * 1002 and any unlisted code including 0, also force an offset query and a delay. Every other
     * listed code ends the upload, some after a side effect.
     */
    private boolean handleErrorCode(final int code) {
        boolean proceed = false;
        switch (code) {
        case 117:
        case 118:
        case 135:
        case 141:
        case 1000:
        case 1003:
            break;
        case 108:
            // 108, 109, 138 and 140 are logged and the upload gives up, so the caller is told
            // through giveUpUpload.
            Logger.error(TAG_NAME, "unexpected error code: " + code);
            break;
        case 109:
            Logger.error(TAG_NAME, "unexpected error code: " + code);
            break;
        case 138:
            Logger.error(TAG_NAME, "unexpected error code: " + code);
            break;
        case 140:
            Logger.error(TAG_NAME, "unexpected error code: " + code);
            break;
        // Still gives up, but getUploadId then returns null.
        case 115:
            // reset upload id
            uploadId = null;
            break;
        case 125:
            // Gives up after flagging the quota as exceeded.
            BackupService.setQuotaExceeded(true);
            break;
        case 133:
        case 148:
            break;
        case 149:
            checkUploadStatus = true;
            retryDelayed = true;
            proceed = true;
            break;
        case 153:
        case 1002:
            // timeout
            checkUploadStatus = true;
            retryDelayed = true;
            proceed = true;
            break;
        case 1001:
            // ssl errors.
            checkUploadStatus = true;
            retryDelayed = true;
            proceed = true;
            break;
        default:
            // unknown situation, try the best.
            checkUploadStatus = true;
            retryDelayed = true;
            proceed = true;
            break;
        }
        return proceed;
    }

    @Override
    public final void onRequestDone(final BackendRequest request) {
        boolean proceed = false;
        Assert.assertNotNull(request);
        cancelTimeout();
        FileUploader.this.activeRequest = null;

        if (request.isSuccessful()) {
            if (request == statusRequest) {
                // The server offset replaces the local count, so sending resumes wherever the
                // server stopped; when the server holds the whole file, the upload is done.
                bytesUploaded = statusRequest.getUploadedBytes();
                statusRequest = null;
                checkUploadStatus = false;
                Logger.debug(TAG_NAME, "bytes already uploaded: " + bytesUploaded);
                // With totalBytes 0 the reported offset is not compared, and an empty chunk is
                // sent next.
                if (totalBytes > 0 && bytesUploaded >= totalBytes) {
                    callback.onRequestDone(request);
                    currentUpload = null;
                } else {
                    proceed = true;
                }
            } else if (request == currentUpload) {
                // A successful chunk resets the retry budget. The digest has been checked, so the
                // chunks that follow carry data.
                retryCount = 0;
                resumeToken = null;
                serverFileSize = currentUpload.getVersionId();
                resultToken = currentUpload.getSha256();
                boolean dup = currentUpload.isDuplicate();
                // The first successful chunk of a new upload supplies the id that later chunks and
                // offset queries use.
                if (uploadId == null) {
                    uploadId = currentUpload.getUploadId();
                }
                bytesUploaded += chunkSize;

                // A duplicate ends the upload even while bytesUploaded is still 0.
                if (bytesUploaded >= totalBytes || dup) {
                    callback.onRequestDone(currentUpload);
                    currentUpload = null;
                } else {
                    proceed = true;
                }
            } else {
                // Any other successful request just moves the upload on.
                proceed = true;
            }
            if (proceed) {
                proceedUpload();
            }
        } else { // failure
            BackendException ex = null;
            IOException failure = request.getFailure();

            // Backend errors take their code from the request's error info.
            if (failure instanceof BackendException) {
                ex = (BackendException) failure;
                BaseRequest fsioRequest = (BaseRequest) request;
                final BackendErrorInfo errInfo = fsioRequest.getErrorInfo();
                final ErrorCode errorCode = BackendException.toErrorCode(ex);
                final int fsioErrorCode = errInfo.getCode();
                Logger.error(TAG_NAME, "FsioBackendException. Request failed. Error code: "
                        + errorCode.ordinal()
                        + " Description: " + errInfo.getDescription()
                        + " FSIO error code: " + fsioErrorCode);

                proceed = handleErrorCode(fsioErrorCode);
            }
            else if (failure instanceof HttpHostConnectException) {
                // no connection
            }
            else {
                // Other IOExceptions take a code from the error info if there is any, else from
                // the HTTP status when the failure has a message, and then the exception type
                // overrides it. For example, a SocketTimeoutException becomes 1002 and is retried
                // with an offset query. An IOException with no info and no message keeps 0 and is
                // retried through the default case.
                BaseRequest fsioRequest = (BaseRequest) request;
                final BackendErrorInfo errInfo = fsioRequest.getErrorInfo();
                String description = failure.getMessage();
                int fsioErrorCode = 0;
                if (errInfo != null) {
                    fsioErrorCode = errInfo.getCode();
                } else if (description != null) {
                    int responseCode = request.getResponseCode();
                    if (responseCode == 404) {                              // Not Found
                        fsioErrorCode = 115;
                    }
                    else if (responseCode == 408) {                         // Request Timeout
                        fsioErrorCode = 153;
                    }
                    else if (responseCode == 409) {                         // Conflict
                        fsioErrorCode = 149;
                    }
                }

                // Now we re-interpret IOException as Fsio errors.
                if (failure instanceof SocketTimeoutException) {        // Timeout
                    fsioErrorCode = 1002;
                }
                else if (failure instanceof SSLPeerUnverifiedException
                        || failure instanceof SSLException) {
                    fsioErrorCode = 1001;
                }
                else if (failure instanceof ClientProtocolException) {
                    fsioErrorCode = 1000;
                }
                else if (failure instanceof FileNotFoundException) {
                    fsioErrorCode = 1003;
                }
                else {
                    Logger.error(TAG_NAME, "unsupported exception type: " + failure);
                }

                Logger.debug(TAG_NAME, "IOException. Request failed. Description: " + description +
                        " FSIO error code: " + fsioErrorCode);
                proceed = handleErrorCode(fsioErrorCode);
            }

            // proceed stays false for HttpHostConnectException, so an unreachable host gives up at
            // once.
            if (proceed) {
                Logger.debug(TAG_NAME, "try to proceed: " + proceed);
                retryUpload(request);
            } else {
                giveUpUpload(request);
            }
        }

    }

    @Override
    public final void onUploadStarting() {
        Logger.info(TAG_NAME, "onFileUploadStarting");
        startTimeout(timeoutMillis);
        progressListener.onUploadStarting();
    }

    @Override
    public final void onProgress(final long uploaded, final long total) {
        // Each progress event restarts the 30-second window, so only silence between events, not
        // total transfer time, sets off the timeout.
        cancelTimeout();
        startTimeout(timeoutMillis);
        progressListener.onProgress(uploaded, total);
    }

    private void cancelTimeout() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }

    private void startTimeout(final long delay) {
        // A fresh task for each timer; UploadTimeoutTask clears timeoutTimer when it fires.
        timeoutTimer = new DelayTimer(timeoutHandler, new UploadTimeoutTask(this), false);
        Assert.assertNotNull(timeoutTimer);
        timeoutTimer.start(delay);
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call sites and the cast is erased, so the
        // checked exception passes through unchanged. The callers write throw before the call only
        // so the compiler sees the path end.
        throw (T) thrown;
    }

}
