package com.telteno.mobile.sync;

import android.view.animation.Animation;
import android.widget.LinearLayout;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinearLayout;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's LinearLayout, whose view animations end as on a device: there the parent's drawing
 * calls View.onAnimationEnd() when a view's animation is over; the host draws nothing, so it is
 * called when the host's animation runner has run the animation to its end.
 */
@Implements(LinearLayout.class)
public class ShadowAnimationEndLayout extends ShadowLinearLayout {

	@Override
	@Implementation
	protected void setAnimation(Animation animation) {
		super.setAnimation(animation);
		if (animation != null) {
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation a) {
				}

				@Override
				public void onAnimationRepeat(Animation a) {
				}

				@Override
				public void onAnimationEnd(Animation a) {
					ReflectionHelpers.callInstanceMethod(realView, "onAnimationEnd");
				}
			});
		}
	}
}
