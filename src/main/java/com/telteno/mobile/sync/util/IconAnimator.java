package com.telteno.mobile.sync.util;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

/**
 * Pulses a status icon (fading out and in, without end) to show that its action is in progress.
 */
public final class IconAnimator
{
    private IconAnimator()
    {
    }

    public static void start(final ImageView icon)
    {
        final Animation pulse = new AlphaAnimation(1.0f, 0.3f);
        pulse.setDuration(600);
        pulse.setRepeatMode(Animation.REVERSE);
        pulse.setRepeatCount(Animation.INFINITE);
        icon.startAnimation(pulse);
    }
}
