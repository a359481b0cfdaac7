package com.telteno.mobile.sync.fullscreen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.ProgressBar;

import com.telteno.mobile.analytics.AnalyticsWrapper;
import com.telteno.mobile.backend.media.ContentMedia;
import com.telteno.mobile.backend.media.request.BatchResult;
import com.telteno.mobile.backend.metadata.BatchMetadataRequest;
import com.telteno.mobile.backend.metadata.MetadataRequest;
import com.telteno.mobile.backend.request.BackendRequest;
import com.telteno.mobile.backend.request.RequestListener;
import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.offline.OfflineFileLocator;
import com.telteno.mobile.sync.offline.OfflineState;
import com.telteno.mobile.sync.util.IoUtils;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.MediaPlayerHandler;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * Full-screen video player that plays a complete offline or cached copy of the content when one
 * exists, and otherwise streams it or downloads it into the cache first.
 */
public class FullScreenVideoFragment extends Fragment implements AudioManager.OnAudioFocusChangeListener,
    MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
    MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener,
    SurfaceHolder.Callback, MediaController.MediaPlayerControl, RequestListener, MediaRetrieveListener
{

    static final String logTag = FullScreenVideoFragment.class.getSimpleName();
    /**
     * Shared by all instances; read from resources in onCreate.
     */
    static boolean streamingEnabled;

    final Handler m_handler = new Handler(); //Main thread handler

    boolean m_fileReady;
    boolean m_playbackStarted = false;

    /**
     * Starts true so nothing is drawn until surfaceChanged reports a usable surface.
     */
    boolean m_surfaceIsInvalid = true;
    private boolean m_surfaceWasDestroyed = false;

    MediaController m_controller;
    MediaPlayerHandler m_mediaPlayHandler;
    MediaPlayerService m_playerService;

    private Runnable m_startPlaybackRunnable;
    private Runnable m_showControlsRunnable;
    Runnable m_hideControlsRunnable;

    boolean m_resumed;
    private boolean m_serviceBound;
    private int m_resumePosition;
    private ServiceConnection m_serviceConnection;
    private WifiManager.WifiLock m_wifiLock;

    private int m_bufferPercent;
    private BatchMetadataRequest m_streamBatch;
    private String m_streamUrl = null;

    // Video content on backend
    ContentMedia m_file;
    // Temporary file used for downloading video content.
    File m_tmpFile;

    private MediaRetriever downloadTask;
    private VideoStateReceiver receiver;
    private VideoSurfaceView surfaceView;
    SurfaceHolder surfaceHolder;
    private ProgressBar progressBar;
    // Current retry 'phase'
    int retryState = 0;
    // Retry count for the current retry 'phase'
    private int retryCount;
    Dialog m_alertDialog = null;

    /**
     * Static, so it is shared by every instance of this fragment and outlives any single one; it
     * is true between the start and stop broadcasts of a stream.
     */
    private static boolean m_sendBroadcast = false;

    public static boolean isBroadcastSent()
    {
        return m_sendBroadcast;
    }

    private final View.OnClickListener m_clickListener =
            new VideoClickListener(this);

    /**
     * Creates the fragment for playing the given content.
     * @param file video content to play
     */
    public FullScreenVideoFragment(final ContentMedia file)
    {
        // Arguments passed here are not saved by the framework; onSaveInstanceState stores the
        // content so a recreated fragment can restore it.
        m_file = file;
        m_tmpFile = cacheFileFor(m_file);
    }

    /**
     * Returns the cache file for the given content, or null if its title does not
     * name a file directly inside the cache directory.
     */
    private static File cacheFileFor(final ContentMedia media)
    {
        final File cacheDir = SyncApplication.getAppContext().getCacheDir();
        // A null title becomes the file name "null" through String.valueOf rather than throwing.
        final File file = new File(cacheDir, String.valueOf(media.title));
        try
        {
            // Resolving both paths canonically rejects titles that contain separators or "..", so
            // that only a file directly inside the cache directory is accepted; for example a
            // title of "../x" resolves beside the cache directory and yields null.
            if (cacheDir.getCanonicalFile().equals(file.getCanonicalFile().getParentFile()))
            {
                return file;
            }
        }
        catch (IOException e)
        {
            Logger.error(logTag, "Unable to resolve cache file " + e.getMessage());
        }
        return null;
    }

    /**
     * Used on recreation; m_file stays null until onViewCreated reads the saved state.
     */
    public FullScreenVideoFragment() {}

    @Override
    public final void onRequestDone(final BackendRequest request)
    {
        // Without a surface there is nothing to play on, so only the progress bar is hidden.
        if (surfaceView == null && m_file != null)
        {
            setProgressVisible(false);
            Logger.info(logTag, "No video surface available");
            return;
        }
        {
             // The request is not for streaming...
            if (m_streamBatch == null)
            {
                m_streamUrl = null;
            }
            else
            {
                if (request.isSuccessful())
                {
                    // The batch holds a single metadata operation, so only operation 0 is read.
                    final BatchResult result = m_streamBatch.getRequest(0).getResult();

                    if (result != null)
                    {
                        final ContentMedia media = (ContentMedia)result.getItem();
                        // A stream URL is taken only when both the request and that operation
                        // succeeded and returned media; otherwise it stays as it was.
                        if (result.isSuccessful() && media != null)
                        {
                            m_streamUrl = media.getStreamUrl();
                        }
                    }
                    else
                    {
                        Logger.error(logTag, "Batch operation response was null.");
                    }
                }
                // The batch is cleared after any response so later responses are treated as
                // non-streaming and onPause or onDestroy do not cancel a finished request.
                m_streamBatch = null;
            }

            if (request.isSuccessful() && m_streamUrl != null)
            {
                if (surfaceView != null)
                {
                    // Note that the video view may sometimes be hidden
                    if (surfaceView.getVisibility() != View.VISIBLE)
                    {
                        surfaceView.setVisibility(View.VISIBLE);
                    }
                    // The surface holder may have disappeared at this point.
                    if (surfaceHolder == null)
                    {
                        surfaceHolder = surfaceView.getHolder();
                    }
                }

                attachMediaPlayer();
                startPlayback(m_streamUrl);
            }
            else if (request.isSuccessful())
            {
                // With a successful request but no stream URL, fetchState 0 is reported as
                // transcoding in progress and any other state as an unsupported file.
                if (m_file.fetchState == 0)
                {
                    setProgressVisible(false);
                    ((FullScreenMediaActivity)getActivity()).showErrorResource(R.string.ERROR_MEDIA_TRANSCODING_IN_PROGRESS);
                }
                else
                {
                    setProgressVisible(false);
                    ((FullScreenMediaActivity)getActivity()).showErrorResource(R.string.ERROR_UNSUPPORTED_FILE);
                }
            }
            else
            {
                setProgressVisible(false);
                ((FullScreenMediaActivity)getActivity()).showErrorResource(R.string.ERROR_MEDIA_STREAMING_FAILED);
                return;
            }
        }
    }

    /**
     * Returns true only if something was playing and has now been paused.
     */
    public final boolean pauseIfPlaying()
    {
        boolean isPlaying = false;
        if (m_mediaPlayHandler != null && m_mediaPlayHandler.isPlaying())
        {
            isPlaying = true;
            Logger.debug(logTag, "Pause requested, pausing media play back.");
            m_mediaPlayHandler.pause();
        }
        else
        {
            Logger.debug(logTag, "Pause requested, not playing anything.");
        }
        return isPlaying;
    }

    /**
     * Plays the offline or cached file if it is complete, otherwise starts streaming or buffering.
     */
    void prepareVideo()
    {
        if (surfaceHolder != null)
        {
            surfaceHolder.addCallback(this);
        }
        // An offline copy is used only when its length equals the content size exactly; a partial
        // copy falls through to the cache or download path.
        final boolean offlineFileComplete = getOfflineFile().length() == m_file.size;
        // Only offline status 1 or 2 allows playing the local copy.
        if ((m_file.displayMode == 1 || m_file.displayMode == 2) && offlineFileComplete)
        {
            m_tmpFile = getOfflineFile();
            m_fileReady = true;
            playCachedFile();
        }
        else if (m_tmpFile != null && 0L < m_file.size && m_tmpFile.length() == m_file.size)
        {
            m_fileReady = true;
            playCachedFile();
        }
        else
        {
            m_fileReady = false;
            if (streamingEnabled)
            {
                // A stale player is torn down before a new stream request when there is no surface
                // to draw on.
                if (m_surfaceIsInvalid)
                {
                    Logger.debug(logTag, "Surface not valid...");
                    stopPlayback();
                }
                // Reset the shown progress to zero before buffering begins.
                onProgress(0L, 100L);
                startBuffering();
            }
            else
            {
                showPlaybackControls();
            }
        }
    }

    /**
     * Shows the playback controls if they are hidden, hides them otherwise.
     */
    void toggleControls()
    {
        // Only one toggle task is ever queued; a pending one is cancelled before the new one is
        // chosen from the controller's current visibility.
        if (m_hideControlsRunnable != null)
        {
            m_handler.removeCallbacks(m_hideControlsRunnable);
            m_hideControlsRunnable = null;
        }
        final FragmentActivity activity = getActivity();
        if (activity != null && !activity.isFinishing())
        {
            if (m_controller.isShown())
            {
                m_hideControlsRunnable = new HideControlsTask(this);
            }
            else
            {
                m_hideControlsRunnable = new ShowControlsTask(this);
            }
            m_handler.post(m_hideControlsRunnable);
        }
    }

    /**
     * This function will start buffering into temporary file.(Caching)
     */
    final void startBuffering()
    {
        Logger.debug(logTag, "Start buffering");
        if (streamingEnabled)
        {
            // Create request to fetch streaming url from Backend
            final MetadataRequest metaRequest = new MetadataRequest(m_file.path, true, false);
            m_streamBatch = new BatchMetadataRequest(metaRequest);

            ((SyncApplication) SyncApplication.getAppContext()).getApiClient().sendRequest(m_streamBatch, this);

            setProgressVisible(true);
        }
        else
        {
            // If some temporary file left, it's time to delete it!
            if (m_tmpFile != null)
            {
                m_tmpFile.delete();
            }
            else
            {
                setProgressVisible(false);
                ((FullScreenMediaActivity)getActivity()).showErrorResource(R.string.ERROR_UNABLE_TO_OPEN_FILE);
                return;
            }

            // An existing task is cancelled first; a new one is created only when there was none
            // or the cancelled task reports idle.
            if (downloadTask != null)
            {
                downloadTask.cancel();
            }
            if (downloadTask == null || downloadTask.getState() == MediaRetrieveState.MEDIA_RETRIEVE_STATE_IDLE)
            {
                downloadTask = new MediaRetriever(this, m_file.getDownloadUrl(), m_tmpFile);
                try
                {
                    downloadTask.start();
                    setProgressVisible(true);
                }
                catch (FileNotFoundException e)
                {
                    // Opening the target file failed; only the progress bar is hidden here.
                    setProgressVisible(false);
                }
            }
            // The download is already active.
            else if (downloadTask.getState() == MediaRetrieveState.MEDIA_RETRIEVE_STATE_ACTIVE)
            {
                Logger.debug(logTag, "Download active");
            }
            // The download has been canceled.
            else
            {
                Logger.debug(logTag, "Download canceled");
                setProgressVisible(false);
                if (downloadTask != null)
                {
                    downloadTask.reset();
                }
            }
        }
    }

    /**
     * This function will start playback of cached file. It's the main function for starting playback
     */
    final void playCachedFile()
    {
        // When the surface is gone, the destroyed flag makes surfaceChanged call this method again
        // once a usable surface arrives.
        if (m_surfaceIsInvalid)
        {
            // We can't play until the surface comes back.
            Logger.info(logTag, "Surface is not valid.");
            m_surfaceWasDestroyed = true;
            return;
        }
        m_surfaceWasDestroyed = false;

        if (surfaceView == null)
        {
            // This shouldn't really happen, but let's make sure
            // that we don't callstack from NPE here.
            Logger.info(logTag, "No video surface available");
            return;
        }

        attachMediaPlayer();

        // Play the local file unless a stream URL is available
        if (m_streamUrl == null)
        {
            final File videoFile = m_tmpFile;
            FileInputStream fileStream = null;
            try
            {
                final String path = videoFile.getAbsolutePath();
                fileStream = new FileInputStream(path);
                final FileDescriptor fileDesc = fileStream.getFD();
                m_mediaPlayHandler.setDataSource(fileDesc, videoFile.length());
            }
            catch (Exception e)
            {
                if (m_mediaPlayHandler != null)
                {
                    if (m_mediaPlayHandler.isPlaying())
                    {
                        m_mediaPlayHandler.stop();
                    }
                    m_mediaPlayHandler.reset();
                }

                showErrorDialog(m_fileReady);
                Logger.error(logTag, "onBufferingComplete failed " + e.getMessage());
            }
            finally
            {
                // Close the stream to prevent FileDescriptor leaking no matter
                // what exactly is the reason for reaching this code segment.
                IoUtils.closeQuietly(fileStream);
            }

            if (m_mediaPlayHandler != null &&
                    m_mediaPlayHandler.hasDataSource())
            {
                try
                {
                    // Local files are prepared synchronously; streams use prepareAsync in
                    // startPlayback so that network setup does not block the main thread.
                    m_mediaPlayHandler.prepare();
                    retryCount = 0;
                }
                catch (Exception e)
                {
                    if (m_mediaPlayHandler.isPlaying())
                    {
                        m_mediaPlayHandler.stop();
                    }
                    m_mediaPlayHandler.reset();
                    if (retryCount >= 0)
                    {
                        // Cleanup and display error to user
                        showErrorDialog(m_fileReady);
                        Logger.error(logTag, "onBufferingComplete failed " + e.getMessage());
                        retryCount = 0;
                    }
                    else
                    {
                        retryCount++;
                        final boolean fileNotDownloaded = m_fileReady;
                        onSuccess();
                    }
                }
            }
        }
        else
        {
            startPlayback(m_streamUrl);
        }
    }

    /**
     * This function will start up playback with http path
     * @param path absolute stream path
     */
    private void startPlayback(final String path)
    {
        try
        {
            m_mediaPlayHandler.setDataSource(path);
            // WifiLock is reference-counted by default, so acquiring only when not held keeps one
            // release enough to free it on completion, error or destroy.
            if (!m_wifiLock.isHeld())
            {
                m_wifiLock.acquire();
            }

            m_mediaPlayHandler.prepareAsync();
            // The static flag makes the state-change broadcast fire once when streaming starts;
            // notifyStreamingStopped clears it and sends the matching broadcast.
            if (!m_sendBroadcast)
            {
                m_sendBroadcast = true;
                getActivity().sendBroadcast(new Intent(FullScreenActivity.STREAMING_STATE_CHANGED_ACTION));
            }
        }
        catch (Exception e)
        {
            Logger.debug(logTag, "requestDone exception: " + e.toString());
            notifyStreamingStopped();
            if (m_mediaPlayHandler.isPlaying())
            {
                m_mediaPlayHandler.stop();
            }
            m_mediaPlayHandler.reset();
            if (m_wifiLock.isHeld())
            {
                m_wifiLock.release();
            }
        }
    }

    @Override
    public final void onProgress(long bytesCopied, long totalBytes)
    {
        // The multiplication is done in long before dividing, so small ratios do not truncate to
        // zero; 30 of 200 bytes gives 100 * 30 / 200 = 15.
        m_bufferPercent = (int) (100L * bytesCopied / totalBytes);
    }

    @Override
    public final void onSuccess()
    {
        setProgressVisible(false);
        // Set download to view 100%
        onProgress(100L, 100L);
        playCachedFile();
    }

    @Override
    public final void onError2(final String errorCode)
    {
        setProgressVisible(false);
        if (downloadTask != null)
        {
            downloadTask.reset();
        }

        // This error code is not shown to the user; every other code opens the activity's error
        // dialog.
        if (!errorCode.equals("HTTPCLIENT-881"))
        {
            ((FullScreenMediaActivity)getActivity()).showErrorDialog(errorCode);
        }
    }

    private void showErrorDialog(final boolean fileReady)
    {
        // If streaming is supported, let's offer it from here.
        if (fileReady && streamingEnabled && !isBroadcastSent() && !OfflineState.isOffline())
        {
            // Show dialog about streaming
            if (m_alertDialog == null)
            {
                final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.DIALOG_THEME));

                m_alertDialog = builder
                        .setMessage(getString(R.string.ERROR_OFFLINE_PLAYBACK_DESCRIPTION))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.YES), new VideoDialogClickListener(this))
                        .setNegativeButton(R.string.NO, null)
                        .create();

                m_alertDialog.setOnDismissListener(new VideoDismissListener(this));

                m_alertDialog.show();
            }
        }
        else
        {
            ((FullScreenMediaActivity)getActivity()).showErrorResource(R.string.ERROR_UNABLE_TO_OPEN_FILE);
        }
    }

    @Override
    public final void onResume()
    {
        Logger.debug(logTag, "onResume");
        // Binding normally happens in onCreate; this only rebinds after onDestroy-style cleanup
        // cleared the flag.
        if (!m_serviceBound)
        {
            bindPlayerService();
        }

        if (m_playerService != null)
        {
            m_playerService.hideNotification();
        }

        OfflineState.sendUpdateBroadcast(getActivity());

        if (surfaceView != null)
        {
            surfaceView.setVisibility(View.VISIBLE);
            surfaceHolder = surfaceView.getHolder();
            surfaceHolder.addCallback(this);
        }

        if (m_playerService != null)
        {
            m_playerService.setForegroundActivity(getActivity());
        }

        m_resumed = true;
        setProgressVisible(true);
        super.onResume();
    }

    @Override
    public final void onPause()
    {
        Logger.debug(logTag, "onPause");

        // Pending handler tasks are removed so none of them runs against a paused fragment or a
        // reset player.
        if (m_showControlsRunnable != null)
        {
            m_handler.removeCallbacks(m_showControlsRunnable);
            m_showControlsRunnable = null;
        }
        if (m_hideControlsRunnable != null)
        {
            m_handler.removeCallbacks(m_hideControlsRunnable);
            m_hideControlsRunnable = null;
        }

        if (m_startPlaybackRunnable != null)
        {
            m_handler.removeCallbacks(m_startPlaybackRunnable);
            m_startPlaybackRunnable = null;
        }

        if (m_controller != null)
        {
            m_controller.hide();
        }

        // An in-flight stream URL request is cancelled so its response does not start playback
        // while paused.
        if (m_streamBatch != null)
        {
            ((SyncApplication) SyncApplication.getAppContext()).getApiClient().cancelRequest(m_streamBatch);
            m_streamBatch = null;
        }

        if (m_mediaPlayHandler != null)
        {
            // The position is read before cleanUpMediaPlayer resets the player, which would lose
            // it; showPlaybackControls seeks back to it and onSaveInstanceState persists it.
            m_resumePosition = m_mediaPlayHandler.getCurrentPosition();

            if (surfaceView != null)
            {
                surfaceView.setVisibility(View.INVISIBLE);
            }
            cleanUpMediaPlayer();
            if (m_wifiLock.isHeld())
            {
                m_wifiLock.release();
            }
        }

        m_resumed = false;
        super.onPause();
    }

    /**
     * Release media player and stop possible download.
     */
    void cleanUpMediaPlayer()
    {
        Logger.debug(logTag, "cleanUpMediaPlayer");

        if (m_mediaPlayHandler != null)
        {
            if (m_mediaPlayHandler.isPlaying())
            {
                m_mediaPlayHandler.stop();
            }

            m_mediaPlayHandler.reset();
        }

        if (downloadTask != null)
        {
            downloadTask.cancel();
            downloadTask = null;
        }
        // Set progress to 0
        onProgress(0L, 100L);
    }

    @Override
    public final void onDestroy()
    {
        Logger.debug(logTag, "onDestroy");

        if (m_streamBatch != null)
        {
            ((SyncApplication) SyncApplication.getAppContext()).getApiClient().cancelRequest(m_streamBatch);
            m_streamBatch = null;
        }

        if (m_mediaPlayHandler != null)
        {
            // Note: stop play first to save battery and CPU usage.
            if (m_mediaPlayHandler.isPlaying())
            {
                m_mediaPlayHandler.stop();
            }

            if (surfaceView != null)
            {
                if (surfaceHolder == null)
                {
                    surfaceHolder = surfaceView.getHolder();
                }
                surfaceView = null;
            }

            // The callback is removed so surface events no longer reach this destroyed fragment.
            if (surfaceHolder != null)
            {
                surfaceHolder.removeCallback(this);
                surfaceHolder = null;
            }

            // Reset then release: the handler is dropped afterwards, so a fresh one is fetched
            // from the service next time.
            m_mediaPlayHandler.reset();
            m_mediaPlayHandler.release();
            m_mediaPlayHandler = null;
        }

        if (downloadTask != null)
        {
            downloadTask.cancel();
            downloadTask = null;
        }

        if (m_wifiLock.isHeld())
        {
            m_wifiLock.release();
        }
        // Pairs with the registerReceiver call in onCreate; unregistering twice or without
        // registering throws.
        getActivity().unregisterReceiver(receiver);

        if (m_playerService != null)
        {
            m_playerService.setForegroundActivity((Activity)null);
            m_playerService = null;
        }
        if (m_serviceBound)
        {
            getActivity().unbindService(m_serviceConnection);
            m_serviceBound = false;
        }

        super.onDestroy();
    }

    /**
     * Try to locate offline file for non-cached file playback (streaming is not supported for local file).
     */
    final File getOfflineFile()
    {
        final OfflineFileLocator fileLocator = new OfflineFileLocator();
        return fileLocator.locate(m_file);
    }

    /**
     * Show or hide progress bar.
     * @param visible
     */
    private void setProgressVisible(final boolean visible)
    {
        if (visible)
        {
            progressBar.setVisibility(View.VISIBLE);
        }
        else
        {
            progressBar.setVisibility(View.GONE);
        }
    }

    /* Surface holder */

    @Override
    public void surfaceCreated(final SurfaceHolder holder)
    {
        Logger.debug(logTag, "surfaceCreated");
        // Nothing to do here, the surface is marked valid in surfaceChanged().
   }

    @Override
    public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height)
    {
        Logger.debug(logTag, "surfaceChanged");
        // The surface is usable from here on; restart playback if it was interrupted.
        m_surfaceIsInvalid = false;

        // Only playback interrupted by an invalid surface is restarted here; a surface change
        // during normal playback does nothing more.
        if (m_surfaceWasDestroyed)
        {
            playCachedFile();
        }
    }

    @Override
    public void surfaceDestroyed(final SurfaceHolder holder)
    {
        Logger.debug(logTag, "surfaceDestroyed");
        if (m_mediaPlayHandler != null)
        {
            if (m_mediaPlayHandler.isActive())
            {
                if (m_mediaPlayHandler.isPlaying())
                {
                    // Pause only if is playing, otherwise just mark for restart
                    pause();
                }
                // Set whether playing or only prepared, so either state is picked up again in
                // surfaceChanged.
                m_surfaceWasDestroyed = true;
            }
        }
        m_surfaceIsInvalid = true;
    }

    /* Media player */

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
    {
        if (surfaceView != null)
        {
            surfaceView.setVideoSize(width, height);
        }
    }

    @Override
    public void onCompletion(final MediaPlayer mp)
    {
        Logger.debug(logTag, "MediaPlayer#onCompletion");
        progressBar.setProgress(100);

        // Nothing left to resume
        m_resumePosition = 0;

        // Only streaming playback is torn down here; the activity is finished below in both cases.
        if (streamingEnabled)
        {
            stopPlayback();
        }

        if (m_wifiLock.isHeld())
        {
            m_wifiLock.release();
        }

        if (m_playerService != null)
        {
            m_playerService.hideNotification();
        }

        notifyStreamingStopped();

        // Kill the activity
        getActivity().finish();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
    {
        Logger.debug(logTag, "MediaPlayer#onError - what:"
                + what + " extra:" + extra + " (hex:" + Integer.toHexString(extra) + ")");

        if (m_mediaPlayHandler != null)
        {
            setProgressVisible(false);
            // Tell media play handler to reset player
            if (m_mediaPlayHandler.isPlaying())
            {
                m_mediaPlayHandler.stop();
            }
            m_mediaPlayHandler.reset();

            if (m_wifiLock.isHeld())
            {
                m_wifiLock.release();
            }

            // Show error dialog
            showErrorDialog(m_fileReady);

            notifyStreamingStopped();
        }
        else
        {
            Logger.debug(logTag, "No mediaplayer handler. Error ignored.");
        }
        // The error is handled here
        return true;
    }

    @Override
    public final void onStop()
    {
        super.onStop();
        Logger.debug(logTag, "MediaPlayer#onStop");
        notifyStreamingStopped();
    }

    /**
     * Connect (or reconnect) activity surface holder to media play handler
     */
    private void attachMediaPlayer()
    {
        // Open/re-open video view
        if (m_mediaPlayHandler == null)
        {
            // Code flow should guarantee that service instance will be available
            if (m_playerService == null)
            {
                // Callers that go on to use the handler rely on the service already being
                // connected.
                Logger.debug(logTag, "Trying to reset media player handler, but we have no reference to service.");
                return;
            }
            // Create or restore player instance
            m_mediaPlayHandler = m_playerService.getMediaPlayerHandler();

            m_mediaPlayHandler.setOnPreparedListener((MediaPlayer.OnPreparedListener)this);
            m_mediaPlayHandler.setOnBufferingUpdateListener((MediaPlayer.OnBufferingUpdateListener)this);
            m_mediaPlayHandler.setOnCompletionListener((MediaPlayer.OnCompletionListener)this);
            m_mediaPlayHandler.setOnErrorListener((MediaPlayer.OnErrorListener)this);
            m_mediaPlayHandler.setOnInfoListener((MediaPlayer.OnInfoListener)this);
            m_mediaPlayHandler.setOnVideoSizeChangedListener((MediaPlayer.OnVideoSizeChangedListener)this);
        }

        m_mediaPlayHandler.initialize();
        m_mediaPlayHandler.setDisplay(surfaceHolder);
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent)
    {
        Logger.debug(logTag, "buffering update: " + percent);
        m_bufferPercent =  percent;
    }

    @Override
    public void onAudioFocusChange(int focusChange)
    {
        switch (focusChange)
        {
        case AudioManager.AUDIOFOCUS_LOSS:
            // Lost focus for an unbounded amount of time. Stop playback and release media player
            if (m_mediaPlayHandler != null)
            {
                if (m_mediaPlayHandler.isPlaying())
                {
                    m_mediaPlayHandler.stop();
                }
                m_mediaPlayHandler.reset();
            }
            break;

        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            // Lost focus for a short time, but we have to stop
            // playback. We don't release the media player because playback
            // is likely to resume
            if (m_mediaPlayHandler != null && m_mediaPlayHandler.isPlaying())
            {
                pause();
            }
            break;

        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            // Lost focus for a short time, but it's ok to keep playing
            // at an attenuated level
            if (m_mediaPlayHandler != null && m_mediaPlayHandler.isPlaying())
            {
                m_mediaPlayHandler.lowerVolume();
           }
            break;

        default:
            break;
        }
    }

    @Override
    public void onPrepared(final MediaPlayer mp)
    {
        setProgressVisible(false);

        final int videoWidth = mp.getVideoWidth();
        final int videoHeight = mp.getVideoHeight();
        if (videoWidth > 0 && videoHeight > 0)
        {
            // Update our surface holder valid area.
            onVideoSizeChanged(mp, videoWidth, videoHeight);
        }
        else
        {
            // Media player gave no valid width/height, we might get data from file's info
            final String sizeString = m_file.getFileInfo().location;
            if (sizeString != null)
            {
                // The fallback resolution is expected as "WIDTHxHEIGHT", so "1280x720" yields 1280
                // and 720; any other number of parts is ignored.
                final StringTokenizer sizeTokenizer = new StringTokenizer(sizeString, "x");
                if (sizeTokenizer.countTokens() == 2)
                {
                    final int width = Integer.parseInt(sizeTokenizer.nextToken());
                    final int height = Integer.parseInt(sizeTokenizer.nextToken());
                    if (width > 0 && height > 0)
                    {
                        // Update our surface's holder valid area.
                        onVideoSizeChanged(mp, width, height);
                    }
                }
            }
        }

        showPlaybackControls();
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra)
    {
        Logger.debug(logTag, "MediaPlayer info - What: " + what + " Extra: " + extra);

        if (MediaPlayer.MEDIA_INFO_BUFFERING_START == what)
        {
            // Buffering started
            setProgressVisible(true);
        }
        else if (MediaPlayer.MEDIA_INFO_BUFFERING_END == what)
        {
            // Buffering complete
            setProgressVisible(false);
        }
        // Returning false leaves the info event unhandled, so other listeners still see it.
        return false;
    }

    /**
     * Starts playback and shows the controller, only once the player is prepared and the activity
     * is not finishing.
     */
    final void showPlaybackControls()
    {
        if (m_mediaPlayHandler != null && m_mediaPlayHandler.isPrepared())
        {
            AnalyticsWrapper.trackPlay(m_file.type);

            // Show surface view if it's not visible (maybe hidden at some point...).
            if (surfaceView != null && surfaceView.getVisibility() != android.view.View.VISIBLE)
            {
                surfaceView.setVisibility(android.view.View.VISIBLE);
            }

            final FragmentActivity activity = getActivity();
            if (activity != null && !activity.isFinishing())
            {
                // Set controller master and anchor, then show it
                m_controller.setMediaPlayer(this);
                m_controller.setAnchorView(getActivity().findViewById(R.id.fullscreenVideoContainer));
                // Any pending show task is removed first so at most one is queued at a time.
                if (m_showControlsRunnable != null)
                {
                    m_handler.removeCallbacks(m_showControlsRunnable);
                    m_showControlsRunnable = null;
                }
                m_showControlsRunnable = new VideoControlsShowRunnable(this);
                m_handler.post(m_showControlsRunnable);

                if (m_mediaPlayHandler != null)
                {
                    // Zero means start from the beginning, either fresh or after onCompletion
                    // cleared it.
                    if (m_resumePosition != 0)
                    {
                        // Restore state
                        m_mediaPlayHandler.seekTo(m_resumePosition);
                    }
                    // Seek happens before start so playback resumes at the saved position rather
                    // than jumping after it begins.
                    m_mediaPlayHandler.keepScreenOn();
                    m_mediaPlayHandler.start();

                    // The first call only records that playback has started; later calls, for
                    // example after returning from pause, also post the resume runnable.
                    if (m_playbackStarted)
                    {
                        // Send rescheduled next task
                        if (m_startPlaybackRunnable != null)
                        {
                            m_handler.removeCallbacks(m_startPlaybackRunnable);
                            m_startPlaybackRunnable = null;
                        }
                        m_startPlaybackRunnable = new VideoResumeRunnable(this);
                        m_handler.post(m_startPlaybackRunnable);
                    }
                    else
                    {
                        m_playbackStarted = true;
                    }
                }
            }
        }
    }

    /**
     * Cancels any stream URL request, hides the surface, resets the player and clears the
     * notification, but keeps the player handler for reuse.
     */
    final void stopPlayback()
    {
        if (m_streamBatch != null)
        {
            ((SyncApplication) SyncApplication.getAppContext()).getApiClient().cancelRequest(m_streamBatch);
            m_streamBatch = null;
        }

        if (m_mediaPlayHandler != null)
        {
            if (surfaceView != null)
            {
                surfaceView.setVisibility(View.INVISIBLE);
            }
            cleanUpMediaPlayer();
        }

        if (m_playerService != null)
        {
            m_playerService.hideNotification();
        }
    }

    private void notifyStreamingStopped()
    {
        if (m_sendBroadcast)
        {
            m_sendBroadcast = false;
            getActivity().sendBroadcast(new Intent(FullScreenActivity.STREAMING_STATE_CHANGED_ACTION));
        }
    }

    /**
     * Bind to service
     */
    private void bindPlayerService()
    {
        // Cleared first so no stale service reference is used before the new connection reports
        // back.
        m_playerService = null;
        m_serviceBound = false;

        m_serviceConnection = new VideoServiceConnection(this);

        // Bind to service
        Intent playIntent = new Intent(getActivity(), MediaPlayerService.class);
        getActivity().bindService(playIntent, m_serviceConnection, Context.BIND_AUTO_CREATE);
        // Mark as bound so that the service gets unbound on destroy
        m_serviceBound = true;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // m_file is null only when the no-argument constructor was used on recreation, so the
        // content and position come from the saved state.
        if (m_file == null)
        {
            if (savedInstanceState != null)
            {
                m_file = (ContentMedia)savedInstanceState.getSerializable("content_media");
                if (m_file != null)
                {
                    // The cache file is derived again because only the content itself is saved.
                    m_tmpFile = cacheFileFor(m_file);
                }
                m_resumePosition = savedInstanceState.getInt("current_position");
            }
        }

        progressBar = (ProgressBar) view.findViewById(R.id.fullscreenProgressBar);

        // Destroy old player (must be before invalidating holder)
        if (m_mediaPlayHandler != null)
        {
            if (m_mediaPlayHandler.isPlaying())
            {
                m_mediaPlayHandler.stop();
            }

            m_mediaPlayHandler.reset();
            // The old player's position is discarded together with it.
            m_resumePosition = 0;
            m_mediaPlayHandler = null;
        }

        if (surfaceHolder != null)
        {
            surfaceHolder.removeCallback(this);
            // Note: No need to reset surface holder itself
            surfaceHolder = null;
        }
        surfaceView = null;

        // Terminate running download
        if (downloadTask != null)
        {
            downloadTask.cancel();
            downloadTask = null;
        }

        // Initialize new video surface view.
        surfaceView = (VideoSurfaceView)getActivity().findViewById(R.id.fullscreenVideoSurfaceView);
        surfaceView.setClickable(true);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        // Needed only on older platform levels; newer ones set the surface type themselves.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // Set initial progress
        onProgress(0L, 100L);

        // Click handling for all supported controls
        surfaceView.setOnClickListener(m_clickListener);
        getActivity().findViewById(R.id.fullscreenVideoContainer).setOnClickListener(m_clickListener);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fullscreen_video_fragment, container, false);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Add media playback intent listeners
        receiver = new VideoStateReceiver(this);
        IntentFilter filter = new IntentFilter("com.telteno.mobile.sync.offline.OfflineState.OFFLINE_STATE_CHANGED");
        filter.addAction("com.telteno.mobile.sync.ERROR_BROADCAST");
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // Unregistered in onDestroy; the filter covers offline state changes, error broadcasts and
        // audio becoming noisy.
        getActivity().registerReceiver(receiver, filter);

        // Get wifi lock
        WifiManager wifiMgr = (WifiManager)SyncApplication.getAppContext().getSystemService(Context.WIFI_SERVICE);
        // Full Wi-Fi mode keeps the radio awake for streaming; the lock is only acquired in
        // startPlayback.
        m_wifiLock = wifiMgr.createWifiLock(WifiManager.WIFI_MODE_FULL, "MediaPlayerVideo");

        // Zero retries at first, zero stream position
        retryCount = 0;
        m_resumePosition = 0;

        // Read if streaming is supported.
        streamingEnabled = getResources().getBoolean(R.bool.BOOL_STREAMING_FEATURE_ON);

        // Note: we should always use service for holding player instance
        bindPlayerService();

        // Dim the system UI while watching
        setSystemUiVisible(false);
        // The controller is created here so it exists before any view or playback callback uses
        // it.
        m_controller = new FullScreenMediaController(getActivity(), new VideoControlListener(this));
    }

    /**
     * Set system UI visible or dimmed (Android SDK 14+). Only sets UI for activity window, without touching Fragment.
     * @param visible
     */
    void setSystemUiVisible(boolean visible)
    {
        if (visible)
        {
            // The system UI flags exist only from API level 14, so older levels are left
            // unchanged.
            if (Build.VERSION.SDK_INT >= 14)
            {
                getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
        }
        else if (Build.VERSION.SDK_INT >= 14)
        {
            getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState)
    {
        // Save current instance state
        outState.putSerializable("content_media", m_file);
        // This is the position captured in onPause, not the live player position.
        outState.putInt("current_position", m_resumePosition);
        super.onSaveInstanceState(outState);
    }

    /* Media player control */

    @Override
    public void start()
    {
        if (m_mediaPlayHandler != null)
        {
            m_mediaPlayHandler.start();
        }
    }

    @Override
    public void pause()
    {
        if (m_mediaPlayHandler != null)
        {
            m_mediaPlayHandler.pause();
        }
    }

    @Override
    public int getDuration()
    {
        return m_mediaPlayHandler == null ? 0 : m_mediaPlayHandler.getDuration();
    }

    @Override
    public int getCurrentPosition()
    {
        return m_mediaPlayHandler == null ? 0 : m_mediaPlayHandler.getCurrentPosition();
    }

    @Override
    public void seekTo(int position)
    {
        if (m_mediaPlayHandler != null)
        {
            m_mediaPlayHandler.seekTo(position);
        }
    }

    @Override
    public boolean isPlaying()
    {
        return m_mediaPlayHandler != null ? m_mediaPlayHandler.isPlaying() : false;
    }

    @Override
    public int getBufferPercentage()
    {
        // Holds download progress from onProgress for cached files or the player's buffering
        // percent when streaming, whichever was set last.
        return m_bufferPercent;
    }

    @Override
    public boolean canPause()
    {
        // Pausing and seeking both ways are always allowed, for cached files and streams alike.
        return true;
    }

    @Override
    public boolean canSeekBackward()
    {
        return true;
    }

    @Override
    public boolean canSeekForward()
    {
        return true;
    }

    @Override
    public int getAudioSessionId()
    {
        // Zero means no audio session is reported to the controller.
        return 0;
    }

}
