/*
 * Plays one audio item full screen and exposes it to FullScreenMediaController through the
 * MediaPlayerControl methods. The player is a MediaPlayerHandler taken from the bound
 * MediaPlayerService. preparePlayback picks the source: a complete local copy played from its file
 * descriptor, a stream URL fetched by a one-item batch metadata request (onRequestDone, then
 * prepareAsync, then onPrepared), or a MediaRetriever download into the app cache that calls back
 * through onProgress, onSuccess and onError2. onCreate registers the receiver, creates the Wi-Fi
 * lock and binds the service, and onDestroy undoes each of these. The static broadcastActive flag
 * is shared by every instance and is sent out with a STREAMING_STATE_CHANGED broadcast whenever it
 * changes.
 */
package com.telteno.mobile.sync.fullscreen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telteno.mobile.analytics.AnalyticsWrapper;
import com.telteno.mobile.backend.media.ContentMedia;
import com.telteno.mobile.backend.media.FileInfo;
import com.telteno.mobile.backend.media.request.BatchResult;
import com.telteno.mobile.backend.metadata.BatchMetadataRequest;
import com.telteno.mobile.backend.metadata.MetadataRequest;
import com.telteno.mobile.backend.request.BackendRequest;
import com.telteno.mobile.backend.request.RequestListener;
import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.image.ThumbnailCache;
import com.telteno.mobile.sync.offline.OfflineFileLocator;
import com.telteno.mobile.sync.offline.OfflineState;
import com.telteno.mobile.sync.util.IoUtils;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.MediaPlayerHandler;
import com.telteno.mobile.sync.util.StringUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Every listener and control callback below is implemented by this one object, so all of them
 * share the player, position and buffer fields.
 */
public class FullScreenAudioFragment extends Fragment
        implements AudioManager.OnAudioFocusChangeListener,
                   MediaPlayer.OnBufferingUpdateListener,
                   MediaPlayer.OnCompletionListener,
                   MediaPlayer.OnErrorListener,
                   MediaPlayer.OnInfoListener,
                   MediaPlayer.OnPreparedListener,
                   MediaPlayer.OnSeekCompleteListener,
                   MediaController.MediaPlayerControl,
                   RequestListener,
                   MediaRetrieveListener,
                   PlaybackListener {
    static final String logTag = FullScreenAudioFragment.class.getSimpleName();
    /**
     * Set by the constructor or restored from saved state in onViewCreated; most methods
     * dereference it without a null check, so it must be set before the view is created.
     */
    ContentMedia mediaItem;
    ViewGroup imageIconLayout;
    ImageView coverImage;
    /**
     * Last known playback position in milliseconds. It is written by getCurrentPosition, saved in
     * onSaveInstanceState, seeked to by startPlayback when non-zero, and reset to zero on
     * completion.
     */
    private int currentPosition;
    /**
     * Percentage from 0 to 100, fed by onProgress during a download or by onBufferingUpdate while
     * streaming, and reported to the controller by getBufferPercentage.
     */
    private int bufferPercent;
    private TextView titleView;
    private TextView row1View;
    private TextView row2View;
    private ViewGroup audioInfoLayout;
    private ProgressBar progressBar;
    MediaPlayerService mediaService;
    /**
     * Set to true right after bindService is requested, not when the connection arrives; onResume
     * rebinds only while it is false.
     */
    private boolean serviceBound;
    private ServiceConnection serviceConnection;
    private AudioReceiver receiver;
    private BatchMetadataRequest pendingRequest;
    private WifiManager.WifiLock wifiLock;
    private final Handler handler = new Handler();
    private Runnable visibilityRunnable = null;
    FullScreenMediaController mediaController;
    /**
     * Raised by seekTo when it pauses a playing track; while it is true, start and pause do
     * nothing, and onSeekComplete posts the runnable that resumes play.
     */
    boolean seeking = false;
    private Runnable seekRunnable = null;
    int pendingSeek = 0;
    Dialog errorDialog = null;
    private int errorRetryCount;
    /**
     * Static, so the value is shared across fragment instances; it is true from a successful
     * prepareAsync in onRequestDone until clearBroadcastActive resets it.
     */
    private static boolean broadcastActive = false;
    private final View.OnClickListener clickListener = new PlayClickListener(this);
    /**
     * May be null when cacheFileFor rejects the title, or when the no-argument constructor was
     * used and no state has been restored yet.
     */
    File cacheFile;
    /**
     * True when playback uses a complete local file; it is passed to handleStreamFailure to choose
     * between offering a stream and showing a plain error.
     */
    boolean fileReady;
    MediaPlayerHandler mediaHandler;
    private MediaRetriever downloadTask;
    /**
     * Static and read from a boolean resource in onCreate; it selects streaming over a full
     * download in preparePlayback, startBuffering and onCompletion.
     */
    static boolean streamingFeatureOn;
    /**
     * Used when the framework recreates the fragment; mediaItem is then restored from the saved
     * bundle in onViewCreated.
     */
    public FullScreenAudioFragment() {
        super();

    }

    public FullScreenAudioFragment(ContentMedia item) {
        super();
        mediaItem = item;
        // The cache path is derived from the title at construction, so playCachedFile and
        // startBuffering can use it without resolving it again.
        cacheFile = cacheFileFor(mediaItem.title);

    }

    /**
     * Builds a file in the app cache dir from only the last path component of the title, which
     * String.valueOf turns into "null" when it is null. The canonical parent must equal the
     * canonical cache dir. For example, "music/song.mp3" becomes cacheDir/song.mp3 and is
     * returned, while ".." gives a path whose canonical parent lies above the cache dir, so the
     * result is null. An IOException during resolution also gives null.
     */
    private static File cacheFileFor(String title) {
        final File dir = SyncApplication.getAppContext().getCacheDir();
        final File file = new File(dir, new File(String.valueOf(title)).getName());
        try {
            final File parent = file.getCanonicalFile().getParentFile();
            if (parent != null && parent.equals(dir.getCanonicalFile())) {
                return file;
            }
        } catch (IOException e) {
            Logger.error(logTag, "Unable to resolve cache file " + e.getMessage());
        }
        return null;
    }

    // Plays a complete local copy when there is one; otherwise streams or starts playback.
    final void preparePlayback() {
        // File.length returns 0 for a file that does not exist, so a located but missing file
        // counts as complete only when the item's size is 0.
        boolean offlineCopyComplete = resolveCacheFile().length() == mediaItem.size;
        // Only for display modes 1 and 2 is the located offline file used; it replaces cacheFile,
        // so later failures and playback use that path.
        if ((mediaItem.displayMode == 1 || mediaItem.displayMode == 2) && offlineCopyComplete) {
            cacheFile = resolveCacheFile();
            fileReady = true;
            playCachedFile();
        } else if (cacheFile != null && cacheFile.length() == mediaItem.size) {
            fileReady = true;
            playCachedFile();
        } else {
            // With no complete copy, the streaming path resets the buffer to 0% and requests a
            // stream URL; otherwise startPlayback runs, and it acts only if the handler is already
            // prepared.
            fileReady = false;
            if (streamingFeatureOn) {
                onProgress(0, 100);
                startBuffering();
            } else {
                startPlayback();
            }
        }
    }

    /**
     * Only an enabled controller is shown; invalidate comes first so it redraws with the current
     * player state.
     */
    final void showMediaController() {
        if (mediaController != null && mediaController.isEnabled()) {
            mediaController.invalidate();
            mediaController.show();
        }
    }

    /**
     * The return value tells the caller whether anything was actually paused.
     */
    public final boolean pausePlayback()  {
        if (mediaHandler != null && mediaHandler.isPlaying()) {
            Logger.debug(logTag, "Pause requested, pausing media play back.");
            mediaHandler.pause();
            return true;
        } else {
            Logger.debug(logTag, "Pause requested, not playing anything.");
            return false;
        }
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver listens for offline-state changes, error broadcasts and audio becoming
        // noisy; it must be unregistered in onDestroy to match this registration.
        this.receiver = new AudioReceiver(this, (byte)0);
        final IntentFilter intentFilter = new IntentFilter("com.telteno.mobile.sync.offline.OfflineState.OFFLINE_STATE_CHANGED");
        intentFilter.addAction("com.telteno.mobile.sync.ERROR_BROADCAST");
        intentFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        getActivity().registerReceiver(this.receiver, intentFilter);
        final WifiManager wifiManager = (WifiManager) SyncApplication.getAppContext().getSystemService(Context.WIFI_SERVICE);
        // The lock is only created here; onRequestDone acquires it for streaming, and completion,
        // errors and onDestroy release it.
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "MediaPlayerAudio");
        this.errorRetryCount = 0;
        currentPosition = 0;
        streamingFeatureOn = getResources().getBoolean(R.bool.BOOL_STREAMING_FEATURE_ON);
        // bindService is asynchronous, so mediaService is still null right after this call; the
        // methods that need it check it for null.
        bindMediaService();
        // The controller exists from onCreate on, which lets scheduleHideControls and
        // startPlayback call it without a null check.
        mediaController = new FullScreenMediaController(getActivity(), this);
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View window = inflater.inflate(R.layout.fullscreen_audio_fragment, container, false);
        return window;
    }

    @Override
    public final void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Restore the media item and position after the fragment is recreated.
        if (mediaItem == null && savedInstanceState != null) {
            mediaItem = (ContentMedia) savedInstanceState.getSerializable("content_media");
            if (mediaItem != null) {
                cacheFile = cacheFileFor(mediaItem.title);
            }
            currentPosition = savedInstanceState.getInt("current_position");
        }
        this.progressBar = (ProgressBar) view.findViewById(R.id.fullscreenProgressBar);
        imageIconLayout = (ViewGroup) view.findViewById(R.id.fullscreenImageIconLayout);
        coverImage = (ImageView) view.findViewById(R.id.fullscreenImage);
        audioInfoLayout = (ViewGroup) view.findViewById(R.id.fullscreenAudioInfo);
        titleView = (TextView) audioInfoLayout.findViewById(R.id.fullscreenAudioInfoTitle);
        row1View = (TextView) audioInfoLayout.findViewById(R.id.fullscreenAudioInfoRow1);
        row2View = (TextView) audioInfoLayout.findViewById(R.id.fullscreenAudioInfoRow2);
        // mediaItem must be non-null here, either from the constructor or from the saved bundle.
        final FileInfo info = mediaItem.getFileInfo();

        int width = 0;

        if (info != null) {
            String location = info.location;
            if (location != null) {
                // The location string is split on "x" and the larger side is kept, so "1920x1080"
                // gives a width of 1920; any part that is not a number makes Integer.valueOf throw
                // NumberFormatException.
                if (location.contains("x")) {
                    final String[] pair = location.split("x");

                    width = Math.max(Integer.valueOf(pair[0]), Integer.valueOf(pair[1]));
                }
            }
        }
        final ArtworkLoadCallback callback =
                new ArtworkLoadCallback(this);
        final ThumbnailCache cache = ((SyncApplication) SyncApplication.getAppContext()).getOfflineStore();
        // A known width from 1 to 2047 loads the cover at full size (Integer.MAX_VALUE). An
        // unknown width of 0 or a large one such as 4000 loads the 2048 thumbnail instead.
        if (width > 0 && width < 2048) {
            cache.loadThumbnail(mediaItem, Integer.MAX_VALUE, callback);
            Logger.debug(logTag, "Get fullsize cover art.");
        } else {
            cache.loadThumbnail(mediaItem, 2048, callback);
            Logger.debug(logTag, "Get large thumbnail cover art.");
        }

        // Any handler left from an earlier view is stopped and released so the new view starts
        // from a clean player and position zero.
        if (mediaHandler != null) {
            if (mediaHandler.isPlaying()) {
                mediaHandler.stop();
            }
            mediaHandler.release();
            currentPosition = 0;
            mediaHandler = null;
        }

        // An in-flight download is cancelled so it cannot complete into this new view.
        if (downloadTask != null) {
            downloadTask.cancel();
            downloadTask = null;
        }
        final FileInfo fileInfo = mediaItem.getFileInfo();
        if (fileInfo != null) {
            // When no tag field is present, the item title is shown; otherwise the track title is
            // shown, which may be empty.
            if (StringUtils.isEmpty(fileInfo.album) && StringUtils.isEmpty(fileInfo.artist) && StringUtils.isEmpty(fileInfo.trackTitle)) {
                titleView.setText(StringUtils.nullToEmpty(mediaItem.title));
            } else {
                titleView.setText(StringUtils.nullToEmpty(fileInfo.trackTitle));
            }
            row1View.setText(StringUtils.nullToEmpty(fileInfo.artist));
            row2View.setText(StringUtils.nullToEmpty(fileInfo.album));
        }
        onProgress(0, 100);
        // The click target is looked up in the activity's layout, not in this fragment's view.
        final View audioContainer = getActivity().findViewById(
                R.id.fullscreenAudioContainer);
        audioContainer.setOnClickListener(clickListener);
    }

    /**
     * The connection object is recreated on every bind, so unbindService in onDestroy uses the one
     * that was passed to this call.
     */
    private void bindMediaService() {
        mediaService = null;
        serviceBound = false;
        serviceConnection = new AudioServiceConnection(this);

        Intent i = new Intent(getActivity(), MediaPlayerService.class);
        getActivity().bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
        serviceBound = true;
    }



    /**
     * Recycles the cover bitmap in place; the ImageView must not draw it afterwards, which is why
     * this runs only in onDestroy.
     */
    final void recycleCoverArt() {
        if (coverImage != null) {
            Drawable drawable = coverImage.getDrawable();
            if (drawable != null) {
                if (drawable instanceof BitmapDrawable) {
                    ((BitmapDrawable) drawable).getBitmap().recycle();
                }
            }
        }
    }

    @Override
    public final void onSaveInstanceState(final Bundle outState) {
        // These keys must match the ones read back in onViewCreated.
        outState.putSerializable("content_media", mediaItem);
        outState.putInt("current_position", currentPosition);
        super.onSaveInstanceState(outState);
    }

    /**
     * The streaming path sends a one-item batch metadata request whose answer arrives in
     * onRequestDone. The download path deletes any partial cache file and cancels a running
     * download. It then starts a new MediaRetriever that writes to cacheFile and reports through
     * onProgress, onSuccess and onError2.
     */
    final void startBuffering() {
        Logger.debug(logTag, "Start buffering");
        if (streamingFeatureOn){
            MetadataRequest onlyItem = new MetadataRequest(mediaItem.path, true, false);
            final RequestListener listener = this;
            this.pendingRequest = new BatchMetadataRequest(onlyItem);
            final SyncApplication app = (SyncApplication) SyncApplication.getAppContext();

            app.getApiClient().sendRequest(this.pendingRequest, listener);
            setProgressVisible(true);
        } else {
            if (cacheFile != null) {
                cacheFile.delete();
            }
            if (downloadTask != null) {
                downloadTask.cancel();
            }
            // A new download starts when there is none or the old one is idle; an active one is
            // only logged, and any other state hides the spinner and resets the retriever.
            if (downloadTask == null || downloadTask.getState() == MediaRetrieveState.MEDIA_RETRIEVE_STATE_IDLE) {
                downloadTask = new MediaRetriever(this, mediaItem.getDownloadUrl(), cacheFile);
                try {
                    downloadTask.start();
                    setProgressVisible(true);
                } catch (FileNotFoundException e) {
                    setProgressVisible(false);
                }
            } else {
                if (downloadTask.getState() == MediaRetrieveState.MEDIA_RETRIEVE_STATE_ACTIVE) {
                    Logger.debug(logTag, "Download active");
                } else {
                    Logger.debug(logTag, "Download canceled");
                    setProgressVisible(false);
                    if (downloadTask != null) {
                        downloadTask.reset();
                    }
                }
            }
        }
    }

    @Override
    public final void onProgress(long progress, long fullsize) {
        // The product is computed in long before the cast, so large byte counts do not overflow:
        // 2,500,000 of 10,000,000 gives 25. fullsize must be non-zero, or the division throws
        // ArithmeticException.
        bufferPercent = (int) (progress * 100 / fullsize);
    }

    /**
     * Called by the retriever when the download finishes, and also re-entered by playCachedFile
     * when it retries.
     */
    @Override
    public final void onSuccess() {
        // Buffering is complete. Set the bar to full.
        setProgressVisible(false);
        onProgress(100, 100);
        playCachedFile();
    }

    /**
     * Gets or resets the handler, hands it the cache file's descriptor and length, closes the
     * stream, then prepares synchronously. If the service is not bound yet, mediaHandler stays
     * null and the NullPointerException from setDataSource lands in the first catch, which reports
     * a failure.
     */
    final void playCachedFile() {
        FileInputStream stream = null;
        if (mediaHandler == null) {
            initMediaHandler();
        }
        try {
            String path = cacheFile.getAbsolutePath();
            stream = new FileInputStream(path);
            FileDescriptor fd = stream.getFD();
            mediaHandler.setDataSource(fd, cacheFile.length());
        } catch (Exception exception) {
            if (mediaHandler != null) {
                if (mediaHandler.isPlaying()) {
                    mediaHandler.stop();
                }
                mediaHandler.release();
            }
            handleStreamFailure(fileReady);
            Logger.error(logTag, "onBufferingComplete failed " + exception.getMessage());
        } finally {
            // Closing the stream after setDataSource returns is allowed, because the media player
            // keeps its own duplicate of the descriptor.
            IoUtils.closeQuietly(stream);
        }
        // hasDataSource keeps prepare from running after setDataSource failed and the player was
        // released.
        if (mediaHandler != null && mediaHandler.hasDataSource()) {
            try {
                mediaHandler.prepare();
                // A successful prepare clears the retry counter, so a later failure starts
                // counting from zero.
                errorRetryCount = 0;
            } catch (Exception exception) {
                if (mediaHandler.isPlaying()) {
                    mediaHandler.stop();
                }
                mediaHandler.release();
                if (errorRetryCount < 0) {
                    errorRetryCount++;
                    boolean isFirstInList = fileReady;
                    onSuccess();
                } else {
                    // When no retry is left, the failure is reported and the counter is cleared
                    // for the next attempt.
                    handleStreamFailure(fileReady);
                    Logger.error(logTag, "onBufferingComplete failed " + exception.getMessage());
                    errorRetryCount = 0;
                }
            }
        }
    }

    /**
     * A download error resets the retriever so a later startBuffering can start a new one. Error
     * code "HTTPCLIENT-881" is silent; any other code is shown in a dialog, so data must be
     * non-null.
     */
    @Override
    public final void onError2(final String data) {
        setProgressVisible(false);
        if (downloadTask != null) {
            downloadTask.reset();
        }
        if (!data.equals("HTTPCLIENT-881")) {
            ((FullScreenMediaActivity) getActivity()).showErrorDialog(data);
        }
    }

    /**
     * The yes/no dialog appears only when a local file was playing, streaming is on, no stream is
     * active and the device is online. errorDialog being non-null keeps a second dialog from
     * opening. In every other case the generic "unable to open file" error is shown.
     */
    private void handleStreamFailure(boolean isFirstInList) {
        if (isFirstInList && streamingFeatureOn && !broadcastActive && !OfflineState.isOffline()) {
            if (errorDialog == null) {
                final AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.DIALOG_THEME))
                        .setMessage(getString(R.string.ERROR_OFFLINE_PLAYBACK_DESCRIPTION))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.YES), new ChoiceClickListener(this))
                        .setNegativeButton(R.string.NO, null);
                errorDialog = alert.create();
                errorDialog.setOnDismissListener(new DialogDismissListener(this));
                errorDialog.show();
            }
        } else {
            FullScreenMediaActivity activity = (FullScreenMediaActivity) getActivity();
            activity.showErrorResource(R.string.ERROR_UNABLE_TO_OPEN_FILE);
        }
    }

    /**
     * Rebinds if needed and hides the notification, since the UI is in front again. If the info
     * panel is hidden, the controls toggle is scheduled so they match.
     */
    @Override
    public final void onResume() {
        Logger.debug(logTag, "onResume");
        if (!serviceBound) {
            bindMediaService();
        }
        if (mediaService != null) {
            mediaService.hideNotification();
        }
        OfflineState.sendUpdateBroadcast(getActivity());
        if (mediaService != null) {
            mediaService.setForegroundActivity(getActivity());
        }

        if (audioInfoLayout != null && audioInfoLayout.getVisibility() != View.VISIBLE) {
            scheduleHideControls();
        }
        super.onResume();
    }

    /**
     * Posted runnables are removed so they do not touch the UI while paused, and the pending
     * metadata request is cancelled. If a player exists and the service is bound, the title and
     * type go to the service and a notification is shown unless the activity is finishing.
     */
    @Override
    public final void onPause() {
        Logger.debug(logTag, "onPause");
        if (seekRunnable != null) {
            handler.removeCallbacks(seekRunnable);
            seekRunnable = null;
        }
        if (visibilityRunnable != null) {
            handler.removeCallbacks(visibilityRunnable);
            visibilityRunnable = null;
        }
        if (mediaController != null) {
            mediaController.hide();
        }
        if (pendingRequest != null) {
            ((SyncApplication) SyncApplication.getAppContext()).getApiClient().cancelRequest(pendingRequest);
            pendingRequest = null;
        }
        if (mediaHandler != null && mediaService != null) {
            mediaService.setMediaNameAndType(ContentMedia.getDisplayTitle(getActivity(), this.mediaItem), mediaItem.type);
            if (!getActivity().isFinishing()) {
                mediaService.showNotification(this.mediaItem);
            }
        }
        super.onPause();
    }

    /**
     * The player is stopped, released and then shut down before the field is cleared. The receiver
     * is unregistered to pair with onCreate, and the service is unbound only if serviceBound says
     * a bind was made.
     */
    @Override
    public final void onDestroy() {
        Logger.debug(logTag, "onDestroy");
        recycleCoverArt();
        if (this.pendingRequest != null) {
            ((SyncApplication) SyncApplication.getAppContext()).getApiClient().cancelRequest(this.pendingRequest);
            pendingRequest = null;
        }
        if (mediaHandler != null) {
            if (mediaHandler.isPlaying()) {
                mediaHandler.stop();
            }
            mediaHandler.release();
            mediaHandler.shutdown();
            mediaHandler = null;
        }
        if (downloadTask != null) {
            downloadTask.cancel();
            downloadTask = null;
        }
        if (wifiLock.isHeld()) {
            wifiLock.release();
        }
        getActivity().unregisterReceiver(receiver);
        if (mediaService != null) {
            mediaService.setForegroundActivity(null);
            mediaService = null;
        }
        if (serviceBound) {
            getActivity().unbindService(serviceConnection);
            serviceBound = false;
        }
        super.onDestroy();
    }

    /**
     * A new locator is created on each call, so the file is looked up again every time.
     */
    final File resolveCacheFile(){
        OfflineFileLocator locator = new OfflineFileLocator();
        return locator.locate(mediaItem);
    }

    private void setProgressVisible(boolean show) {
        if (show) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * The position is reset so a replay starts at the beginning. Streaming mode also cancels the
     * request and download and resets the buffer. In every mode the Wi-Fi lock is released, the
     * notification hidden, the shared flag cleared and the activity finished, so completion closes
     * the screen.
     */
    @Override
    public void onCompletion(final MediaPlayer arg0) {
        Logger.debug(logTag, "MediaPlayer#onCompletion");
        currentPosition = 0;
        if (streamingFeatureOn) {
            //The media player has completed, so do internal clean up.
            if (pendingRequest != null) {
                ((SyncApplication) SyncApplication.getAppContext()).getApiClient().cancelRequest(this.pendingRequest);
                pendingRequest = null;
            }
            if (mediaHandler != null) {
                Logger.debug(logTag, "cleanUpMediaPlayer");
                if (downloadTask != null) {
                    downloadTask.cancel();
                    downloadTask = null;
                }
                onProgress(0, 100);
            }
            if (mediaService != null) {
                mediaService.hideNotification();
            }
        }

    if (wifiLock.isHeld()) {
        wifiLock.release();
    }
    if (mediaService != null) {
        mediaService.hideNotification();
    }

    clearBroadcastActive();
    getActivity().finish();
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not go on to call
     * onCompletion, which would finish the activity. The failure is reported through
     * handleStreamFailure instead.
     */
    @Override
    public boolean onError(MediaPlayer arg0, int what, int extra) {
        Logger.debug(logTag, "MediaPlayer#onError - what:" + what + " extra:" + extra + " (hex:" + Integer.toHexString(extra) + ")");
        if (mediaHandler != null) {
            setProgressVisible(false);
            if (mediaHandler.isPlaying()) {
                mediaHandler.stop();
            }
            mediaHandler.release();
            if (wifiLock.isHeld()) {
                wifiLock.release();
            }

            handleStreamFailure(fileReady);
            clearBroadcastActive();
        } else {
            Logger.debug(logTag, "No mediaplayer handler. Error ignored.");
        }
        return true;
    }

    /**
     * Clearing the flag here sends the state broadcast once when the screen stops being visible.
     */
    @Override
    public final void onStop() {
        super.onStop();
        Logger.debug(logTag, "MediaPlayer#onStop");
        clearBroadcastActive();
    }

    /**
     * The first call takes the service's handler and registers this fragment as its listener;
     * every call then resets it. With no bound service it returns early and mediaHandler stays
     * null.
     */
    private void initMediaHandler() {
        if (mediaHandler == null) {
            if (mediaService == null) {
                Logger.debug(logTag, "Trying to reset media player handler, but we have no reference to service.");
                return;
            }
            mediaHandler = mediaService.getMediaPlayerHandler();
            mediaHandler.setOnPreparedListener((MediaPlayer.OnPreparedListener) this);
            mediaHandler.setOnBufferingUpdateListener((MediaPlayer.OnBufferingUpdateListener) this);
            mediaHandler.setOnCompletionListener((MediaPlayer.OnCompletionListener) this);
            mediaHandler.setOnErrorListener((MediaPlayer.OnErrorListener) this);
            mediaHandler.setOnInfoListener((MediaPlayer.OnInfoListener) this);
        }
        mediaHandler.reset();
    }

    /**
     * Reads the stream URL from the first sub-request's result and clears pendingRequest. The URL
     * is used only when both the request and the batch result succeeded and an item came back.
     */
    @Override
    public final void onRequestDone(final BackendRequest request) {
        String url = null;
        if (pendingRequest != null) {
            if (request.isSuccessful()) {
                BatchResult result = pendingRequest.getRequest(0).getResult();
                if (result != null) {
                    ContentMedia media = (ContentMedia) result.getItem();
                    if (result.isSuccessful() && media != null) {
                        url = media.getStreamUrl();
                    }
                } else {
                    Logger.error(logTag, "Batch operation response was null.");
                }
            }
            pendingRequest = null;
        }

        if (request.isSuccessful() && url != null) {
        initMediaHandler();
        try {
            mediaHandler.setDataSource(url);
            // The Wi-Fi lock is taken before the asynchronous prepare so the network stays up
            // while the stream loads.
            if (!wifiLock.isHeld()) {
                wifiLock.acquire();
            }
            mediaHandler.prepareAsync();
            // The broadcast is sent only on the change from false to true, matching
            // clearBroadcastActive.
            if (!broadcastActive) {
                broadcastActive = true;
                Intent intent = new Intent(FullScreenActivity.STREAMING_STATE_CHANGED_ACTION);
                getActivity().sendBroadcast(intent);
            }
        } catch (Exception e) {
            Logger.debug(logTag, "requestDone exception: " + e.toString());
            clearBroadcastActive();
            if (mediaHandler.isPlaying()) {
                mediaHandler.stop();
            }
            mediaHandler.release();
            if (wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        } else {
            // A successful request with no URL shows a transcoding message when fetchState is 0
            // and an unsupported-file message otherwise; a failed request shows a streaming error.
            if (request.isSuccessful()) {
                if (mediaItem.fetchState == 0) {
                    setProgressVisible(false);
                    ((FullScreenMediaActivity) getActivity()).showErrorResource(R.string.ERROR_MEDIA_TRANSCODING_IN_PROGRESS);
                } else {
                    setProgressVisible(false);
                    ((FullScreenMediaActivity) getActivity()).showErrorResource(R.string.ERROR_UNSUPPORTED_FILE);
                }
            } else {
                setProgressVisible(false);
                FullScreenMediaActivity activity = (FullScreenMediaActivity) getActivity();
                activity.showErrorResource(R.string.ERROR_MEDIA_STREAMING_FAILED);
            }
        }

    }

    /**
     * While streaming, the player's own percentage replaces the download percentage reported by
     * onProgress.
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        Logger.debug(logTag, "buffering " + percent);
        bufferPercent = percent;
    }

    /**
     * Ducking lowers the volume, and a transient loss pauses through pause(), which does nothing
     * while seeking. A permanent loss stops and releases the player. Focus gain and any other
     * value take no action.
     */
    @Override
    public void onAudioFocusChange(int state) {
        // Handle audio focus change events here
        switch (state) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (mediaHandler != null && mediaHandler.isPlaying()) {
                    mediaHandler.lowerVolume();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (mediaHandler != null && mediaHandler.isPlaying()) {
                    pause();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                if (mediaHandler != null) {
                    if (mediaHandler.isPlaying()) {
                        mediaHandler.stop();
                    }
                    mediaHandler.release();
                }
                break;
        }
    }

    /**
     * Reached after prepareAsync on the streaming path; startPlayback's isPrepared check then
     * passes.
     */
    @Override
    public void onPrepared(final MediaPlayer mp) {
        setProgressVisible(false);
        startPlayback();
    }

    /**
     * Reports the shared streaming flag, not the state of the player.
     */
    public static boolean isPlaybackActive() {
        return broadcastActive;
    }

    /**
     * Returning false leaves the info event unhandled, so other info listeners still receive it.
     */
    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        Logger.debug(logTag, "MediaPlayer info - What: " + what + " Extra: " + extra);
        if (MediaPlayer.MEDIA_INFO_BUFFERING_START == what) {
            setProgressVisible(true);
        } else if (MediaPlayer.MEDIA_INFO_BUFFERING_END == what) {
            setProgressVisible(false);
        }
        return false;
    }

    /**
     * Removes any pending toggle, then posts a hide runnable when the controller is shown and a
     * show runnable when it is not. The runnable is posted without delay, and nothing is posted
     * while the activity is finishing.
     */
    final void scheduleHideControls() {
        if (visibilityRunnable != null) {
            handler.removeCallbacks(visibilityRunnable);
            visibilityRunnable = null;
        }
        final FragmentActivity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            if (mediaController.isShown()) {
                this.visibilityRunnable = new HideControlsRunnable(this);
            } else {
                this.visibilityRunnable = new ShowControlsRunnable(this);
            }
            handler.post(visibilityRunnable);
        }
    }

    /**
     * Does nothing until the handler is prepared. It anchors the controller to the audio container
     * and seeks to the saved position when it is non-zero. Audio focus is requested before start.
     */
    final void startPlayback() {
        if (mediaHandler != null && mediaHandler.isPrepared()) {
            AnalyticsWrapper.trackPlay(mediaItem.type);
            final FragmentActivity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                mediaController.setMediaPlayer(this);
                mediaController.setAnchorView(activity.findViewById(R.id.fullscreenAudioContainer));
                if (!mediaController.isShowing()) {
                    scheduleHideControls();
                }
                if (mediaHandler != null) {
                    if (currentPosition != 0) {
                        mediaHandler.seekTo(currentPosition);
                    }
                    mediaHandler.requestAudioFocus();
                    mediaHandler.start();
                }
            }
        }
    }

    /**
     * The broadcast is sent only when the flag actually goes from true to false, so listeners get
     * one event per change.
     */
    private void clearBroadcastActive() {
        if (broadcastActive) {
            broadcastActive = false;
            Intent intent = new Intent(FullScreenActivity.STREAMING_STATE_CHANGED_ACTION);
            getActivity().sendBroadcast(intent);
        }
    }

    /**
     * Ignored while a seek is pending; canStart and isPlaying keep start from reaching a player
     * that is not ready or is already running.
     */
    @Override
    public void start() {
        if (!seeking) {
            if (mediaHandler != null && mediaHandler.canStart() && !mediaHandler.isPlaying()) {
                mediaHandler.start();
            }
        }
    }

    @Override
    public void pause() {
        if (!seeking) {
            if (mediaHandler != null) {
                mediaHandler.pause();
            }
        }
    }

    @Override
    public int getDuration() {
        return mediaHandler == null ? 0 : mediaHandler.getDuration();
    }

    /**
     * This call also updates currentPosition, so the saved position is whatever the controller
     * last polled.
     */
    @Override
    public int getCurrentPosition() {
        currentPosition = mediaHandler == null ? 0 : mediaHandler.getCurrentPosition();
        return currentPosition;
    }

    /**
     * When playing, pause runs before seeking is set, because pause returns early while seeking is
     * true. A seek made while paused leaves seeking false, so playback stays paused afterwards.
     */
    @Override
    public void seekTo(int pos) {
        if (mediaHandler != null) {
            if (mediaHandler.isPlaying()) {
                pause();
                seeking = true;
            }
            mediaHandler.seekTo(pos);
        }
    }

    @Override
    public boolean isPlaying() {
        return mediaHandler != null && mediaHandler.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        return bufferPercent;
    }

    /**
     * Pause and seeking in both directions are reported as allowed for every source, local or
     * streamed.
     */
    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    /**
     * Shows or hides the info panel together with the system bars: visible bars with the panel,
     * and low-profile bars without it. These flags exist only from API 14 on.
     */
    @Override
    public final void setControlsVisible(boolean visible) {
        if (audioInfoLayout != null) {
            if (visible) {
                audioInfoLayout.setVisibility(View.VISIBLE);
                if (Build.VERSION.SDK_INT >= 14) {
                    getActivity().getWindow().getDecorView()
                            .setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }
            } else {
                audioInfoLayout.setVisibility(View.GONE);
                if (Build.VERSION.SDK_INT >= 14) {
                    getActivity().getWindow().getDecorView()
                            .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                }

            }
        }

    }

    /**
     * Only a seek that paused playback is followed by a resume; any pending resume runnable is
     * replaced, so back-to-back seeks post just one.
     */
    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        if (seeking) {
            //This triggers play when seeking
            if (seekRunnable != null) {
                handler.removeCallbacks(seekRunnable);
                seekRunnable = null;
            }
            seekRunnable = new StartPlaybackRunnable(this);
            handler.post(seekRunnable);
        }

    }

    /**
     * Returns 0 rather than a real session id, so the controller gets no audio session to attach
     * effects to.
     */
    @Override
    public int getAudioSessionId() {
        return 0;
    }

}
