/*
 * Button handler that passes every click to OperatorLoginActivity.startProxyLogin, whichever view
 * was clicked.
 */
package com.telteno.mobile.sync;

import android.view.View;

final class OperatorLoginClickListener implements View.OnClickListener {
    final OperatorLoginActivity activity;

    OperatorLoginClickListener(OperatorLoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.startProxyLogin();
    }
}
