/*
 * Saves and restores the enabled flag and image resource of the full-screen status icons in a
 * Bundle, one constant per icon, with keys built from the constant name, such as "StarredRes" and
 * "StarredEb".
 */
package com.telteno.mobile.sync.fullscreen;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

enum IconState {
    Shared,
    Starred,
    Offline,
    CloudIcon;

    public final Bundle saveState(Bundle savedInstanceState, View stateHolder) {
        if (savedInstanceState != null && stateHolder != null) {
            Object objResId = stateHolder.getTag();
            if (objResId != null) {
                // The view tag must be an Integer resource id; a view without a tag saves only its
                // enabled flag.
                savedInstanceState.putInt((new StringBuilder()).append(this.name()).append("Res").toString(), ((Integer) objResId).intValue());
            }
            savedInstanceState.putBoolean((new StringBuilder()).append(this.name()).append("Eb").toString(), stateHolder.isEnabled());
        }
        return savedInstanceState;
    }

    public final void restoreState(ImageView stateHolder, Bundle savedInstanceState) {
        if (stateHolder != null && savedInstanceState != null) {
            stateHolder.setEnabled(savedInstanceState.getBoolean((new StringBuilder()).append(this.name()).append("Eb").toString(), false));
            // -1 means no resource was saved, so the current image stays; a missing enabled flag
            // restores as disabled.
            int resId = savedInstanceState.getInt((new StringBuilder()).append(this.name()).append("Res").toString(), -1);
            if (-1 != resId) {
                stateHolder.setImageResource(resId);
            }
        }
    }
}
