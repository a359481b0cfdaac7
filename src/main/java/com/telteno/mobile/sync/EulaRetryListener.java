package com.telteno.mobile.sync;

import android.view.View;

/**
 * Retry button of the EULA screen: shows the loading state again and reloads the EULA.
 */
final class EulaRetryListener implements View.OnClickListener {

    final EulaActivity activity;

    EulaRetryListener(EulaActivity eulaActivity) {
        this.activity = eulaActivity;
    }

    @Override
    public final void onClick(View v) {
        activity.showLoadingState();
        EulaActivity.reloadEula(activity);
    }
}
