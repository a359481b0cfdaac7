/*
 * Hosts one full screen player fragment for the ContentMedia passed in the launching intent. The
 * fragment is picked in onResume: a video fragment for the video type, an audio fragment for the
 * audio type. It is added under a fixed tag, or found again by that tag. The reference is cleared
 * in onPause, so each resume looks it up again. Player error and seek callbacks, and the pause
 * request behind isPlaybackActive, are passed on to that fragment when it has the matching type or
 * listener interface.
 */
package com.telteno.mobile.sync.fullscreen;

import android.app.AlertDialog;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ContextThemeWrapper;

import com.telteno.mobile.backend.media.ContentMedia;
import com.telteno.mobile.backend.media.ContentType;
import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.StringUtils;

import junit.framework.Assert;

/**
 *  FullScreenMediaActivity.
 *  Hosts full screen video and audio fragments.
 */
public class FullScreenMediaActivity extends FragmentActivity implements
        MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener   {

    private static final String TAG = FullScreenMediaActivity.class.getSimpleName();

    /**
     * Intent extra key built from the simple class name, e.g. "FullScreenMediaActivity.media"; the
     * extra must hold a serializable ContentMedia.
     */
    public static final String mediaExtra = TAG + ".media";

    private AlertDialog errorDialog;

    private ContentMedia media = null;
    private Fragment fragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fullscreen_media);
        // The cast needs the extra to be a ContentMedia; if it is absent, the assertion throws and
        // creation fails before any fragment is chosen.
        media = (ContentMedia) getIntent().getSerializableExtra(mediaExtra);
        Assert.assertNotNull("ContentMedia not provided for media.", media);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (fragment == null) {

            FragmentManager fm = getSupportFragmentManager();
            // Looking up by tag finds a fragment the manager already holds, so resuming does not
            // stack a second player fragment in the container.
            fragment = fm.findFragmentByTag("media.fragment.tag");

            if (fragment == null) {

                // Only the video and audio types select a fragment class here.
                if (ContentType.MEDIA_VIDEO == media.type) {
                    fragment = new FullScreenVideoFragment(media);
                } else if (ContentType.MEDIA_AUDIO == media.type) {
                    fragment = new FullScreenAudioFragment(media);
                }

                FragmentTransaction ft = fm.beginTransaction();
                ft.add(R.id.fullscreenMediaContainer, fragment, "media.fragment.tag");

                ft.commit();
            }
        }
    }

    @Override
    protected void onPause() {
        // While paused, fragment is null, so isPlaybackActive returns false and the error and seek
        // callbacks are only dropped, until onResume looks the fragment up again.
        fragment = null;
        super.onPause();
    }

    /**
     * This function is called from MediaPlayerService upon loss of audio focus and
     * possibility to duck is not allowed. In such case, playback has to be stopped.
     * @return the result reported by the hosted fragment.
     */
    public final boolean isPlaybackActive(){
        // Stays false when there is no fragment or it is neither player type; otherwise it holds
        // what that fragment's pause call reports.
        boolean isActive = false;
        // If we are playing video, for now, just pause play back.
        if ( fragment != null ) {
            if ( fragment instanceof FullScreenVideoFragment ) {
                isActive = ((FullScreenVideoFragment)fragment).pauseIfPlaying();
            } else if ( fragment instanceof FullScreenAudioFragment ) {
                isActive = ((FullScreenAudioFragment)fragment).pausePlayback();
            }
        }
        return isActive;
    }

    /**
     * Convenience function to show error dialog.
     */
    public final void showErrorDialog(final String str) {
        // Empty messages and any message that arrives while errorDialog is set are only logged, so
        // at most one dialog is shown.
        if ( StringUtils.isEmpty(str)) {
            Logger.debug(TAG, "No error message for showErrorDialog");
        } else if ( errorDialog != null ) {
            Logger.debug(TAG, "Already displaying error dialog, not displaying '"+str+"' -error.");
        } else {
            final FinishOnClickListener listener = new FinishOnClickListener(FullScreenMediaActivity.this);
            // ContextThemeWrapper applies the dialog style without changing the activity's own
            // theme.
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(FullScreenMediaActivity.this, R.style.DIALOG_THEME));
            // The dialog is not cancelable, so it only closes through the OK button, which runs
            // FinishOnClickListener.
            errorDialog = builder.setMessage(str)
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.OK), listener)
                    .create();
            errorDialog.show();
        }
    }

    public final void showErrorResource(final int resource) {
        showErrorDialog(this.getString(resource));
    }

    /* Implementing OnErrorListener */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // False tells the caller the error was not handled; that happens when no fragment is
        // attached or it does not implement OnErrorListener.
        boolean hasBeenHandled = false;
        // Forward message to the fragment
        if ( fragment != null ) {
            if (fragment instanceof MediaPlayer.OnErrorListener) {
                hasBeenHandled = ((MediaPlayer.OnErrorListener) fragment).onError(mp,what,extra);
            }
        }
        return hasBeenHandled;
    }

    /* Implementing OnSeekCompleteListener */
    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // Forward message to the fragment
        if ( fragment != null ) {
            // The seek event is dropped when the fragment does not implement
            // OnSeekCompleteListener.
            if (fragment instanceof MediaPlayer.OnSeekCompleteListener ) {
                ((MediaPlayer.OnSeekCompleteListener) fragment).onSeekComplete(mp);
            }
        }
    }


}
