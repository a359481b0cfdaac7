package com.telteno.mobile.sync.fullscreen;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.telteno.mobile.analytics.AnalyticsWrapper;
import com.telteno.mobile.backend.media.ContentMedia;
import com.telteno.mobile.backend.media.ContentType;
import com.telteno.mobile.backend.media.FileInfo;
import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.util.AudioFocusListener;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.MediaError;
import com.telteno.mobile.sync.util.MediaPlayerHandler;
import com.telteno.mobile.sync.util.PlaybackState;

/**
 * Service that owns the MediaPlayerHandler and forwards its callbacks
 * to the current foreground activity.
 */
public class MediaPlayerService
        extends Service
        implements MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnVideoSizeChangedListener,
        AudioFocusListener  {

    static final String TAG = MediaPlayerService.class.getSimpleName();

    // Identifier for the playback notification.
    public static final int NOTIFICATION_ID =  TAG.hashCode();

    // The IBinder API is a way to forward references in the operating system.
    private final IBinder binder = new MediaPlayerBinder(this);

    // Reference to MediaPlayer handler.
    private MediaPlayerHandler mediaPlayerHandler;

    private String mediaName;
    private String mediaUri;
    private com.telteno.mobile.backend.media.ContentType mediaType;

    // Handle to currently activity, which can handle player activities.
    private Activity foregroundActivity;

    private NotificationManager notificationManager;

    private  MediaPlayer.OnBufferingUpdateListener bufferingListener;
    private  MediaPlayer.OnCompletionListener completionListener;
    private MediaPlayer.OnErrorListener errorListener;
    private MediaPlayer.OnInfoListener infoListener;
    private MediaPlayer.OnPreparedListener preparedListener;
    private  MediaPlayer.OnSeekCompleteListener seekListener;
    private MediaPlayer.OnVideoSizeChangedListener videoSizeListener;

    protected final void setMediaNameAndType(final String aName, final com.telteno.mobile.backend.media.ContentType aType) {
        // aType must not be null, because name() is called on it for logging.
        Logger.debug(TAG, "setMediaNameAndType, name: " + aName + ", type: " + aType.name());
        this.mediaName = aName;
        this.mediaType = aType;
    }

    public final void setForegroundActivity(final Activity anActivity) {
        Logger.debug(TAG, "setForegroundActivity: " + anActivity);
        foregroundActivity = anActivity;

        // If the new Activity implements one of these listeners , set them.
        if (foregroundActivity instanceof MediaPlayer.OnBufferingUpdateListener) {
            bufferingListener = (MediaPlayer.OnBufferingUpdateListener) anActivity;
        }
        if (anActivity instanceof MediaPlayer.OnCompletionListener) {
            completionListener = (MediaPlayer.OnCompletionListener) anActivity;
        }
        if (anActivity instanceof MediaPlayer.OnErrorListener) {
            errorListener = (MediaPlayer.OnErrorListener) anActivity;
        }
        if (anActivity instanceof MediaPlayer.OnInfoListener) {
            infoListener = (MediaPlayer.OnInfoListener) anActivity;
        }
        if (anActivity instanceof MediaPlayer.OnPreparedListener) {
            preparedListener = (MediaPlayer.OnPreparedListener) anActivity;
        }
        if (anActivity instanceof MediaPlayer.OnSeekCompleteListener) {
            seekListener = (MediaPlayer.OnSeekCompleteListener) anActivity;
        }
        if (anActivity instanceof MediaPlayer.OnVideoSizeChangedListener) {
            videoSizeListener = (MediaPlayer.OnVideoSizeChangedListener) anActivity;
        }

        // Clear listener references when there is no foreground activity.
        if (anActivity == null) {
            // A null activity clears every forwarded callback, so later events are only logged.
            bufferingListener = null;
            completionListener = null;
            errorListener = null;
            infoListener = null;
            preparedListener = null;
            seekListener = null;
            videoSizeListener = null;
        }

    }

    /** Service Interface **/

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns the same binder.
        Logger.debug(TAG, "onBind");
        return binder;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // The intent and its action must be non-null. With START_NOT_STICKY the service is not
        // restarted with a null intent after being killed.
        final String action = intent.getAction();
        Logger.debug(TAG, "onStartCommand: " + action);

        // Play replaces the stored name and URI before playing; TogglePlayback reuses the last
        // URI.
        if (action.equals("com.telteno.mobile.sync.action.Play")) {
            mediaName = intent.getStringExtra("com.telteno.mobile.sync.extra.Media.Name");
            final String uri = intent.getStringExtra("com.telteno.mobile.sync.extra.Media.URI");
            // Other media than the prepared one is set up again rather than resumed.
            if (mediaUri != null && !mediaUri.equals(uri)) {
                mediaPlayerHandler.reset();
            }
            mediaUri = uri;
            doPlay();
        } else if (action.equals("com.telteno.mobile.sync.action.Pause")) {
            doPause();
        } else if (action.equals("com.telteno.mobile.sync.action.Rewind")) {
            mediaPlayerHandler.seekTo(0);
        } else if (action.equals("com.telteno.mobile.sync.action.Skip")) {
            Logger.debug(TAG, "doSkip");
        } else if ( action.equals("com.telteno.mobile.sync.action.Stop")) {
            doStop();
        } else if ( action.equals("com.telteno.mobile.sync.action.TogglePlayback")) {
            Logger.debug(TAG, "doTogglePlayback");
            if ( mediaPlayerHandler.isPlaying() ) {
                doPause();
            } else {
                doPlay();
            }

        } else{
            Logger.debug(TAG, "onStartCommand: unknown action!");
        }

        // The system does not recreate the service after killing it unless start intents are still
        // pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onStartCommand, so the handler exists when commands arrive.
        Logger.debug(TAG, "onCreate");
        // Initialize MediaPlayer.
        initMediaPlayer();

        // acquire notification manager service
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE) ;
    }
    /**
     * Initialize MediaPlayerHandler.
     */
    private void initMediaPlayer() {
        // Each call builds a fresh handler with this service as listener. No video-size listener
        // is registered here.
        mediaPlayerHandler = new MediaPlayerHandler(MediaPlayerService.this);
        mediaPlayerHandler.setOnBufferingUpdateListener((MediaPlayer.OnBufferingUpdateListener) MediaPlayerService.this);
        mediaPlayerHandler.setOnCompletionListener((MediaPlayer.OnCompletionListener) MediaPlayerService.this);
        mediaPlayerHandler.setOnErrorListener((MediaPlayer.OnErrorListener) MediaPlayerService.this);
        mediaPlayerHandler.setOnInfoListener((MediaPlayer.OnInfoListener) MediaPlayerService.this);
        mediaPlayerHandler.setOnPreparedListener((MediaPlayer.OnPreparedListener) MediaPlayerService.this);
        mediaPlayerHandler.setOnSeekCompleteListener((MediaPlayer.OnSeekCompleteListener) MediaPlayerService.this);
    }

    public final MediaPlayerHandler getMediaPlayerHandler() {
        Logger.debug(TAG, "getMediaPlayerHandler, " + mediaPlayerHandler);
        return mediaPlayerHandler;
    }

    @Override
    public void onDestroy() {
        // Destroy MediaPlayer and cancel the notification, if one
        // is used.
        Logger.debug(TAG, "onDestroy");

        // String.hashCode is fixed for a given string, so this cancel and startForeground use the
        // same id even across process restarts.
        notificationManager.cancel(NOTIFICATION_ID);
        stopForeground(true);

        if (mediaPlayerHandler != null) {
            // Reset comes before release. The field is nulled so the null check in
            // onAudioFocusLost sees that the player is gone.
            mediaPlayerHandler.reset();
            mediaPlayerHandler.release();
            mediaPlayerHandler = null;
        }
        super.onDestroy();
    }

    /**
     * Service internal commands.
     */

    private void doPlay() {

        // new media or existing?
        Logger.debug(TAG, "doPlay");

        // The first Play on a handler sets the source and prepares it; once the handler is
        // prepared, Play resumes playback.
        if (!mediaPlayerHandler.isPrepared()) {
            mediaPlayerHandler.setDataSource(mediaUri);
            mediaPlayerHandler.prepare();
        }
        else {
            Logger.debug(TAG, "startPlayback");
            mediaPlayerHandler.startPlayback();
        }
    }

    private void doPause() {
        Logger.debug(TAG, "doPause");
        mediaPlayerHandler.pause();
    }

    private void doStop(){
        Logger.debug(TAG, "doStop");
        mediaPlayerHandler.stop();
        // Stop also drops foreground status and removes the notification.
        stopForeground(true);
    }

    /**
     * Function called by MediaPlayerHandler to inform about error in media playback.
     * @param holder    MediaPlayer
     * @param error     Error enum
     * @param e         Exception
     */
    @Override
    public final void onMediaError(final MediaPlayer holder, final MediaError error, final Exception e) {
        Logger.debug(TAG, "onError, exception: " + e);
        // Analytics : Signal we encountered some error in media playback.
        AnalyticsWrapper.trackPlayFailed(mediaType);

        // A missing exception is logged as "null".
        final String error1 = (e!=null)?e.toString():"null";
        Logger.debug( TAG, "MediaPlayer error: "+error.name()+" exception: "+error1);

        // call onerror function of the Activity
        if(errorListener != null) {
            // The activity gets what and extra as 0; the MediaError value and the exception are
            // only logged.
            errorListener.onError(holder, 0, 0);
        } else {
            Logger.debug(TAG, "No onError w exception listener.");
        }
    }


    /**
     * Function for MediaPlayerHandler to notify service of the state change.
     * @param oldState  issuer old state
     * @param newState issuer new state
     */
    @Override
    public final void onStateChanged(PlaybackState oldState, PlaybackState newState) {
        Logger.debug(TAG, "onStateChanged, old state: "+oldState.name()+", new state: "+newState.name());
        if ( newState == PlaybackState.STATE_END ) {
            // Reaching STATE_END swaps in a new handler, so later commands have a player to act
            // on.
            initMediaPlayer();
        }
    }

    /**
     *  Forwards the error to the foreground activity.
     *  @param mediaplayer      Reference to MediaPlayer in question
     *  @param what         Error code
     *  @param error        Error value
     */
    @Override
    public boolean onError(MediaPlayer mediaplayer, int what, int error) {
        Logger.debug(TAG, "onError, what: " + what + ", error: " + error);
        // Stays false when no activity listens, and MediaPlayer then also calls onCompletion.
        boolean b = false;

        if(errorListener != null) {
            b = errorListener.onError(mediaplayer, what, error);
        }
        else
        {
            Logger.debug(TAG, "No onError listener.");
        }

        return b;
    }


    /**
     * Forwards the buffering update to the foreground activity.
     * @param mp        Reference to MediaPlayer
     * @param percent   Amount of data buffered in percentage.
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        Logger.debug(TAG, "onBufferingUpdate, percent: " + percent);

        if( bufferingListener != null) {
            bufferingListener.onBufferingUpdate(mp, percent);
        }
        else
        {
            Logger.debug(TAG, "No onBufferingUpdate listener.");
        }
    }

    /**
     * Forwards the info to the foreground activity.
     * @param mediaplayer   Reference to MediaPlayer
     * @param what          Type of info given
     * @param extra         Integer value type dependent
     * @return              Boolean to indicate content handled by function.
     */
    @Override
    public boolean onInfo(MediaPlayer mediaplayer, int what, int extra) {
        // Stays false when no activity listens, which tells MediaPlayer the info was not handled.
        boolean b = false;
        Logger.debug(TAG, "onInfo, what: " + what + ", extra: " + extra);

        if( infoListener != null) {
            b = infoListener.onInfo(mediaplayer, what, extra);
        }
        else
        {
            Logger.debug(TAG, "No onInfo listener.");
        }
        return b;
    }

    /**
     * Forwards the completion to the foreground activity.
     * @param mediaplayer   Reference to MediaPlayer
     */
    @Override
    public void onCompletion(MediaPlayer mediaplayer) {
        Logger.debug(TAG, "onCompletion");

        if( completionListener != null ) {
            completionListener.onCompletion(mediaplayer);
        }
        else
        {
            Logger.debug(TAG, "No onCompletion listener.");
        }
    }


    /**
     * Forwards the seek completion to the foreground activity.
     * @param mediaplayer   Reference to MediaPlayer
     */
    @Override
    public void onSeekComplete(MediaPlayer mediaplayer) {
        Logger.debug(TAG, "onSeekcomplete");

        if( seekListener != null) {
            seekListener.onSeekComplete(mediaplayer);
        }
        else
        {
            Logger.debug(TAG, "No onSeekcomplete listener.");
        }

    }

    /**
     * Forwards the prepared event to the foreground activity.
     * @param mediaplayer   Reference to MediaPlayer
     */
    @Override
    public void onPrepared(MediaPlayer mediaplayer) {
        Logger.debug(TAG, "onPrepared");

        if(preparedListener != null) {
            preparedListener.onPrepared(mediaplayer);
        }
        else
        {
            Logger.debug(TAG, "No onPrepared listener.");
        }
    }

    /**
     * Forwards the video size change to the foreground activity.
     * @param mediaplayer   Reference to MediaPlayer
     * @param width         Playable width reported by Video Decoder
     * @param height        Playable height reported by Video Decoder
     */
    @Override
    public void onVideoSizeChanged(MediaPlayer mediaplayer, int width, int height) {
        Logger.debug( TAG, "onVideoSizeChanged, w: "+width+" h: "+height);

        if(videoSizeListener != null) {
            videoSizeListener.onVideoSizeChanged(mediaplayer, width, height);
        }
        else
        {
            Logger.debug(TAG, "No onVideoSizeChanged listener.");
        }
    }


    /*
        Audio Focus Management
     */
    @Override
    public final void onAudioFocusGained() {
        Logger.debug(TAG, "onAudioFocusGained");
    }

    /**
     * Function called by AudioFocusManager if playback should be either
     * paused or back ground playback volume lowered.
     * @param canDuck Boolean to indicate if ducking is allowed or not.
     */
    @Override
    public final void onAudioFocusLost(boolean canDuck) {
        Logger.debug(TAG, "onAudioFocusLost, canDuck: " + canDuck);
        // Temporary loss of audio focus, possibility to "duck" audio. Not supported ATM.
        if ( canDuck ) {
            // Ducking is not supported; playback continues unchanged.
            Logger.debug(TAG, "onAudioFocusLost called with possibility to duck.");
        } else {
            boolean hasBeenHandled = false;

            // The activity pauses its fragment and reports the fragment's result.
            if ( foregroundActivity != null && foregroundActivity instanceof FullScreenMediaActivity ) {
                // Send a message to activity to pause playback if ongoing.
                Logger.debug(TAG, "Asking FullscreenMediaActivity to pause play back.");
                hasBeenHandled = ((FullScreenMediaActivity)foregroundActivity).isPlaybackActive();
            }

            // If the activity did not report true and the player is still playing, playback is
            // stopped here and the service leaves the foreground.
            if ( !hasBeenHandled && this.mediaPlayerHandler != null && this.mediaPlayerHandler.isPlaying() ) {
                // The Activity is not in front, media playback is on-going i.e.
                // it's "background play".
                Logger.debug(TAG, "No handle to FullscreenMediaActivity, stopping play back.");
                doStop();
            } else {
                Logger.debug(TAG, "onAudioFocusLost not handled.");
            }

        }
    }

    /**
     * Display a notification about what we are playing by calling startForeground.
     *
     * @param media content media being played
     */
    public final void showNotification(final ContentMedia media) {
        Logger.debug(TAG, "showNotification for: " + media.name);

        Context aContext = getApplicationContext();
        // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier pending intent for this
        // activity before the new one is made.
        Intent mediaIntent = new Intent(aContext, FullScreenMediaActivity.class);
        mediaIntent.setPackage(getPackageName());
        mediaIntent.putExtra(FullScreenMediaActivity.mediaExtra, media);

        // Create pending intent, which is used if one clicks display in notification bar.
        PendingIntent mediaPendingIntent =
            PendingIntent.getActivity(getApplicationContext(),
                                      0, mediaIntent,
                                      PendingIntent.FLAG_CANCEL_CURRENT);

        final String notificationText;
        final String notificationTitle;
        final String notificationFooter;

        FileInfo info = media.getFileInfo();

        // Artist and track title are both needed for the music text. Artist "A", title "T" and
        // album "B" give title "T" and footer "A - B", and without an album the footer is just
        // "A". Otherwise the media title fills both text fields and the footer is empty.
        if ( info != null && info.artist != null && info.trackTitle != null ) {
            notificationText = getApplicationContext().getString(
                            R.string.ARTIST_TRACK, info.artist, info.trackTitle);
            notificationTitle = info.trackTitle;
            if ( info.album == null) {
                notificationFooter = info.artist;
            } else {
                notificationFooter = info.artist+" - "+info.album;
            }
        } else {
            notificationText = media.title;
            notificationTitle = media.title;
            notificationFooter = "";
        }

        Logger.debug(TAG, "getForegroundActivity");
        Activity activity = foregroundActivity;
        // The builder takes foregroundActivity as its context.
        Notification notification = new NotificationCompat.Builder(activity)
                .setSmallIcon(R.drawable.ic_fullscreen_action_play)
                .setContentTitle(notificationTitle)
                .setContentText(notificationFooter)
                .setTicker(notificationText)
                .setWhen(0)
                .setContentIntent(mediaPendingIntent)
                .build();

        // Make sure the notification can't be dismissed while we're playing.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;

        // This call will make the Service be treated as foreground.
        startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * Hide the notification in order to stop the Service from being
     * foreground.
     */
    public final void hideNotification() {
        // The service keeps running; only its foreground status and the notification go away.
        Logger.debug(TAG, "hideNotification");
        // Stop the foreground service with removing the notification
        stopForeground(true);
    }

}
