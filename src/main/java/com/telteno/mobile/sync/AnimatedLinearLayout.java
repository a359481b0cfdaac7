/*
 * Wraps a LinearLayout so it can be shown or hidden with an enter or exit animation whose duration
 * comes from ACTION_MENU_ANIM_DURATION, and calls the caller's ActionCallback when the animation
 * ends.
 */
package com.telteno.mobile.sync;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class AnimatedLinearLayout extends LinearLayout {
    
    /**
     * Holds only the callback from the latest call; starting another animation before the first
     * ends replaces it, so only the last caller is notified.
     */
    private ActionCallback pendingListener;
    
    public AnimatedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void showAnimated(ActionCallback listener) { 
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.actions_in_anim);
        startAnimationWithListener(animation, listener);
        // The visibility changes right after the animation starts; completion is reported later
        // through onAnimationEnd.
        setVisibility(View.VISIBLE);
    }
    
    public final void hideAnimated(ActionCallback listener) {
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.actions_out_anim);
        startAnimationWithListener(animation, listener);
        setVisibility(View.GONE);
    }
    
    private void startAnimationWithListener(Animation animation, ActionCallback callback) {
        pendingListener = callback;
        // The duration from the integer resource overrides whatever the animation XML declares.
        animation.setDuration(getResources().getInteger(R.integer.ACTION_MENU_ANIM_DURATION));
        startAnimation(animation);
    }

    @Override
    protected void onAnimationEnd() {
        super.onAnimationEnd();
        if (pendingListener != null) {
            pendingListener.onComplete();
        }
    }
    
}
