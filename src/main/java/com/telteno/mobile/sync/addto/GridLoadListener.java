/*
 * Reveals a fragment's grid once its adapter reports a count, fading it in with the grid animation
 * and hiding the progress view. It only logs after the fragment has detached.
 */
package com.telteno.mobile.sync.addto;

import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.telteno.mobile.sync.CountListener;
import com.telteno.mobile.sync.R;

final class GridLoadListener implements CountListener {
	
	final AddToFragment fragment;

	GridLoadListener(AddToFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public final void onCountChanged(int c)	{
		final FragmentActivity activity = fragment.getActivity();
		if (activity != null) {
			// Acts only on the first count after selectItem hid the grid, so later counts don't
			// restart the animation.
			if (fragment.gridView.getVisibility() != View.VISIBLE) {
				fragment.gridView.setVisibility(View.VISIBLE);
				Animation animation = AnimationUtils.loadAnimation(activity, R.anim.gridview_in_anim);
				fragment.gridView.startAnimation(animation);
				fragment.progressView.setVisibility(View.GONE);
			}
		} else {
			Log.d("AddToFragment", "Could not update view.");
		}
	}
	
	@Override
	public final boolean hasPrevious() {
		return false;
	}
	
	@Override
	public final boolean hasNext() {
		return true;
	}
	

}
