/*
 * On a click of the accept button, records acceptance through the EULA activity first, then
 * switches it to its loading state.
 */
package com.telteno.mobile.sync;

import android.view.View;

final class EulaAcceptListener implements View.OnClickListener {

    private final EulaActivity activity;

    EulaAcceptListener(EulaActivity eulaActivity) {
        activity = eulaActivity;
    }

    @Override
    public final void onClick(View view) {
        activity.acceptEula();
        activity.showLoadingState();
    }
}
