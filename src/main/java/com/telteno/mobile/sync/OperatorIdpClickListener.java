/*
 * Starts login with one identity provider, since each instance holds the URI for its own choice. A
 * click shows the activity's progress bar and launches OperatorActivity with that URI as an extra,
 * expecting a result under request code 48879.
 */
package com.telteno.mobile.sync;

import android.content.Intent;
import android.view.View;

import com.telteno.mobile.sync.util.Logger;

final class OperatorIdpClickListener implements View.OnClickListener {
    final String uri;
    final OperatorLoginActivity activity;

    OperatorIdpClickListener(OperatorLoginActivity activity, String uri) {
        this.activity = activity;
        this.uri = uri;
    }

    @Override
    public final void onClick(View v) {
        Logger.info("OperatorLoginActivity", "User selected IdP URI: " + uri);
        activity.progressBar.setVisibility(View.VISIBLE);
        Intent intent = new Intent(activity, OperatorActivity.class);
        intent.putExtra("com.telteno.mobile.sync.OperatorActivity.OPERATOR_URI", uri);
        activity.startActivityForResult(intent, 48879);
    }
}
