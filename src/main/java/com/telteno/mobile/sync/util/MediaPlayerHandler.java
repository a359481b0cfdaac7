package com.telteno.mobile.sync.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;

import java.io.FileDescriptor;
import java.util.EnumSet;

/**
 * Wraps one android.media.MediaPlayer: follows its state, asks for audio focus and keeps the
 * screen on while a video plays. The player's callbacks go to the listeners set here, errors of
 * the commands and state changes to the owner. After release() the next command that needs a
 * player creates a new one.
 */
public final class MediaPlayerHandler
        implements MediaPlayer.OnBufferingUpdateListener,
                   MediaPlayer.OnCompletionListener,
                   MediaPlayer.OnErrorListener,
                   MediaPlayer.OnInfoListener,
                   MediaPlayer.OnPreparedListener,
                   MediaPlayer.OnSeekCompleteListener,
                   MediaPlayer.OnVideoSizeChangedListener,
                   AudioManager.OnAudioFocusChangeListener
{
    private static final String TAG = MediaPlayerHandler.class.getSimpleName();
    private static final float DUCK_VOLUME = 0.2f;

    /** States in which the player has its data source and may be prepared, started or sought. */
    private static final EnumSet<PlaybackState> PREPARED_STATES = EnumSet.of(PlaybackState.STATE_PREPARED,
            PlaybackState.STATE_STARTED, PlaybackState.STATE_PAUSED, PlaybackState.STATE_COMPLETED);

    private final Context context;
    private final AudioFocusListener owner;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.STATE_IDLE;

    private MediaPlayer.OnBufferingUpdateListener bufferingListener;
    private MediaPlayer.OnCompletionListener completionListener;
    private MediaPlayer.OnErrorListener errorListener;
    private MediaPlayer.OnInfoListener infoListener;
    private MediaPlayer.OnPreparedListener preparedListener;
    private MediaPlayer.OnSeekCompleteListener seekListener;
    private MediaPlayer.OnVideoSizeChangedListener videoSizeListener;

    public <T extends Context & AudioFocusListener> MediaPlayerHandler(final T owner)
    {
        this.context = owner;
        this.owner = owner;
    }

    public final void setOnBufferingUpdateListener(final MediaPlayer.OnBufferingUpdateListener listener)
    {
        bufferingListener = listener;
    }

    public final void setOnCompletionListener(final MediaPlayer.OnCompletionListener listener)
    {
        completionListener = listener;
    }

    public final void setOnErrorListener(final MediaPlayer.OnErrorListener listener)
    {
        errorListener = listener;
    }

    public final void setOnInfoListener(final MediaPlayer.OnInfoListener listener)
    {
        infoListener = listener;
    }

    public final void setOnPreparedListener(final MediaPlayer.OnPreparedListener listener)
    {
        preparedListener = listener;
    }

    public final void setOnSeekCompleteListener(final MediaPlayer.OnSeekCompleteListener listener)
    {
        seekListener = listener;
    }

    public final void setOnVideoSizeChangedListener(final MediaPlayer.OnVideoSizeChangedListener listener)
    {
        videoSizeListener = listener;
    }

    /**
     * Creates the player if there is none (first use, or after release()).
     */
    public final void initialize()
    {
        if (player == null)
        {
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnBufferingUpdateListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            player.setOnInfoListener(this);
            player.setOnPreparedListener(this);
            player.setOnSeekCompleteListener(this);
            player.setOnVideoSizeChangedListener(this);
            setState(PlaybackState.STATE_IDLE);
        }
    }

    public final void setDisplay(final SurfaceHolder holder)
    {
        initialize();
        player.setDisplay(holder);
    }

    /**
     * Sets a file or stream URL to play. A failure is reported to the owner and leaves no data
     * source.
     */
    public final void setDataSource(final String url)
    {
        toIdle();
        try
        {
            player.setDataSource(url);
            setState(PlaybackState.STATE_INITIALIZED);
        }
        catch (Exception e)
        {
            fail(MediaError.DATA_SOURCE_FAILED, e);
        }
    }

    /**
     * Sets the first length bytes of an open file to play; the caller may close the file after.
     */
    public final void setDataSource(final FileDescriptor fd, final long length)
    {
        toIdle();
        try
        {
            player.setDataSource(fd, 0, length);
            setState(PlaybackState.STATE_INITIALIZED);
        }
        catch (Exception e)
        {
            fail(MediaError.DATA_SOURCE_FAILED, e);
        }
    }

    public final boolean hasDataSource()
    {
        return state == PlaybackState.STATE_INITIALIZED || state == PlaybackState.STATE_PREPARING
                || state == PlaybackState.STATE_STOPPED || PREPARED_STATES.contains(state);
    }

    /**
     * Prepares a local source synchronously; the prepared listener is told as for prepareAsync.
     */
    public final void prepare()
    {
        if (state != PlaybackState.STATE_INITIALIZED && state != PlaybackState.STATE_STOPPED)
        {
            fail(MediaError.ILLEGAL_STATE, new IllegalStateException("prepare in " + state));
            return;
        }
        setState(PlaybackState.STATE_PREPARING);
        try
        {
            player.prepare();
            // The prepared callback may already have moved the state on.
            if (state == PlaybackState.STATE_PREPARING)
            {
                setState(PlaybackState.STATE_PREPARED);
            }
        }
        catch (Exception e)
        {
            fail(MediaError.PREPARE_FAILED, e);
        }
    }

    /**
     * Prepares a stream; the prepared listener is told when it is ready.
     */
    public final void prepareAsync()
    {
        if (state != PlaybackState.STATE_INITIALIZED && state != PlaybackState.STATE_STOPPED)
        {
            fail(MediaError.ILLEGAL_STATE, new IllegalStateException("prepareAsync in " + state));
            return;
        }
        setState(PlaybackState.STATE_PREPARING);
        try
        {
            player.prepareAsync();
        }
        catch (Exception e)
        {
            fail(MediaError.PREPARE_FAILED, e);
        }
    }

    public final boolean isPrepared()
    {
        return PREPARED_STATES.contains(state);
    }

    public final boolean canStart()
    {
        return PREPARED_STATES.contains(state);
    }

    /** True while a source is being prepared, is ready, playing or paused. */
    public final boolean isActive()
    {
        return state == PlaybackState.STATE_PREPARING || state == PlaybackState.STATE_PREPARED
                || state == PlaybackState.STATE_STARTED || state == PlaybackState.STATE_PAUSED;
    }

    public final boolean isPlaying()
    {
        return state == PlaybackState.STATE_STARTED;
    }

    public final void start()
    {
        if (canStart())
        {
            player.start();
            setState(PlaybackState.STATE_STARTED);
        }
        else
        {
            Logger.debug(TAG, "start ignored in " + state);
        }
    }

    /**
     * Starts playback with audio focus, as a play command from outside the player screen.
     */
    public final void startPlayback()
    {
        requestAudioFocus();
        start();
    }

    public final void pause()
    {
        if (state == PlaybackState.STATE_STARTED)
        {
            player.pause();
            setState(PlaybackState.STATE_PAUSED);
        }
    }

    public final void stop()
    {
        if (PREPARED_STATES.contains(state))
        {
            player.stop();
            setState(PlaybackState.STATE_STOPPED);
        }
        abandonAudioFocus();
    }

    /** Brings the player back to idle, creating one if it was released. */
    public final void reset()
    {
        if (player == null)
        {
            initialize();
        }
        else
        {
            player.reset();
            setState(PlaybackState.STATE_IDLE);
        }
    }

    /** Frees the player; the owner sees STATE_END. */
    public final void release()
    {
        abandonAudioFocus();
        if (player != null)
        {
            player.release();
            player = null;
            setState(PlaybackState.STATE_END);
        }
    }

    /** Releases the player and drops the listeners: nothing more is told to anyone. */
    public final void shutdown()
    {
        release();
        bufferingListener = null;
        completionListener = null;
        errorListener = null;
        infoListener = null;
        preparedListener = null;
        seekListener = null;
        videoSizeListener = null;
    }

    public final void seekTo(final int msec)
    {
        if (PREPARED_STATES.contains(state))
        {
            player.seekTo(msec);
        }
    }

    public final int getDuration()
    {
        return PREPARED_STATES.contains(state) || state == PlaybackState.STATE_STOPPED ? player.getDuration() : 0;
    }

    public final int getCurrentPosition()
    {
        return PREPARED_STATES.contains(state) || state == PlaybackState.STATE_STOPPED ? player.getCurrentPosition() : 0;
    }

    /** Plays quieter while another app holds audio focus briefly. */
    public final void lowerVolume()
    {
        if (player != null)
        {
            player.setVolume(DUCK_VOLUME, DUCK_VOLUME);
        }
    }

    public final boolean requestAudioFocus()
    {
        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /** Keeps the screen on while the video plays on the display surface. */
    public final void keepScreenOn()
    {
        initialize();
        player.setScreenOnWhilePlaying(true);
    }

    private void abandonAudioFocus()
    {
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
    }

    private void toIdle()
    {
        if (player == null || state != PlaybackState.STATE_IDLE)
        {
            reset();
        }
    }

    private void fail(final MediaError error, final Exception e)
    {
        Logger.warn(TAG, error.name() + " in " + state + ": " + e);
        setState(PlaybackState.STATE_ERROR);
        owner.onMediaError(player, error, e);
    }

    private void setState(final PlaybackState newState)
    {
        final PlaybackState oldState = state;
        state = newState;
        if (oldState != newState)
        {
            owner.onStateChanged(oldState, newState);
        }
    }

    @Override
    public final void onAudioFocusChange(final int focusChange)
    {
        switch (focusChange)
        {
            case AudioManager.AUDIOFOCUS_GAIN:
                if (player != null)
                {
                    player.setVolume(1.0f, 1.0f);
                }
                owner.onAudioFocusGained();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                owner.onAudioFocusLost(true);
                break;
            default:
                owner.onAudioFocusLost(false);
                break;
        }
    }

    @Override
    public final void onPrepared(final MediaPlayer mp)
    {
        if (state == PlaybackState.STATE_PREPARING)
        {
            setState(PlaybackState.STATE_PREPARED);
        }
        if (preparedListener != null)
        {
            preparedListener.onPrepared(mp);
        }
    }

    @Override
    public final void onCompletion(final MediaPlayer mp)
    {
        // An error the listener did not handle also ends here; the error state then stays.
        if (state != PlaybackState.STATE_ERROR)
        {
            setState(PlaybackState.STATE_COMPLETED);
        }
        abandonAudioFocus();
        if (completionListener != null)
        {
            completionListener.onCompletion(mp);
        }
    }

    @Override
    public final boolean onError(final MediaPlayer mp, final int what, final int extra)
    {
        setState(PlaybackState.STATE_ERROR);
        return errorListener != null && errorListener.onError(mp, what, extra);
    }

    @Override
    public final boolean onInfo(final MediaPlayer mp, final int what, final int extra)
    {
        return infoListener != null && infoListener.onInfo(mp, what, extra);
    }

    @Override
    public final void onBufferingUpdate(final MediaPlayer mp, final int percent)
    {
        if (bufferingListener != null)
        {
            bufferingListener.onBufferingUpdate(mp, percent);
        }
    }

    @Override
    public final void onSeekComplete(final MediaPlayer mp)
    {
        if (seekListener != null)
        {
            seekListener.onSeekComplete(mp);
        }
    }

    @Override
    public final void onVideoSizeChanged(final MediaPlayer mp, final int width, final int height)
    {
        if (videoSizeListener != null)
        {
            videoSizeListener.onVideoSizeChanged(mp, width, height);
        }
    }
}
