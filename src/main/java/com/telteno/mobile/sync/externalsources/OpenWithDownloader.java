package com.telteno.mobile.sync.externalsources;

import android.content.Context;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.telteno.mobile.backend.media.ContentMedia;
import com.telteno.mobile.backend.metadata.DownloadUrlListener;
import com.telteno.mobile.backend.metadata.DownloadUrlRetriever;
import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.offline.OfflineFileLocator;
import com.telteno.mobile.sync.util.FileUtil;
import com.telteno.mobile.sync.util.StringUtils;

import java.io.File;

/**
 * Headless fragment for "open with": downloads one item into the external cache, reporting
 * progress, and hands a view intent for the copy to its callbacks. An item without a download URL
 * gets it from its metadata first. An item stored offline is opened from its offline copy, with or
 * without network.
 */
public final class OpenWithDownloader extends Fragment implements DownloadUrlListener, DownloadListener {

    private Context context;
    private OpenWithCallbacks callbacks;
    private ContentMedia item;
    private File file;
    private DownloadTask task;
    private boolean cancelled;

    /**
     * Used by the fragment manager when it restores the fragment; onAttach then supplies the
     * activity.
     */
    public OpenWithDownloader() {
    }

    public OpenWithDownloader(final FragmentActivity activity, final OpenWithCallbacks callbacks) {
        this.context = activity.getApplicationContext();
        this.callbacks = callbacks;
    }

    @Override
    public final void onAttach(final Context activity) {
        super.onAttach(activity);
        context = activity.getApplicationContext();
        if (activity instanceof OpenWithCallbacks) {
            callbacks = (OpenWithCallbacks) activity;
        }
    }

    public final void download(final ContentMedia media) {
        item = media;
        cancelled = false;
        if (media.isContainer() && OfflineFileLocator.locate(media).exists()) {
            callbacks.onOpenIntentReady(FileUtil.createViewIntent(media, Uri.fromFile(OfflineFileLocator.locate(media))));
            return;
        }
        file = FileUtil.getUniqueCacheFile(context, media);
        callbacks.onOpenWithProgress(context.getString(R.string.LOADING), -1, -1);
        if (StringUtils.isEmpty(media.downloadUrl)) {
            new DownloadUrlRetriever(this).retrieve(media);
        } else {
            onUrlReady(media);
        }
    }

    /**
     * Stops the download; nothing is reported afterwards.
     */
    public final void cancel() {
        cancelled = true;
        if (task != null) {
            task.cancel(true);
            task = null;
        }
    }

    @Override
    public final void onUrlReady(final ContentMedia media) {
        if (!cancelled) {
            task = new DownloadTask(media, file.getAbsolutePath(), this);
            task.execute(new String[] { media.downloadUrl });
        }
    }

    @Override
    public final void onUrlFailed(final ContentMedia media) {
        if (!cancelled) {
            callbacks.onOpenWithFailed(context.getString(R.string.ERROR_MEDIA_NOT_AVAILABLE));
        }
    }

    @Override
    public final void onProgress(final String id, final long bytes, final long length) {
        callbacks.onOpenWithProgress(context.getString(R.string.LOADING), bytes, length);
    }

    @Override
    public final void onSuccess() {
        task = null;
        callbacks.onOpenIntentReady(FileUtil.createViewIntent(item, Uri.fromFile(file)));
    }

    @Override
    public final void onError(final String fileName) {
        task = null;
        callbacks.onOpenWithFailed(context.getString(R.string.ERROR_UNABLE_TO_OPEN_FILE));
    }
}
