/*
 * Handles the buy-more button of the quota dialog. If no purchase is pending, it records an
 * analytics event and opens IapActivity. Otherwise it shows a purchase-processing notice instead.
 * The quota dialog closes in both cases.
 */
package com.telteno.mobile.sync.dialogs;

import android.content.Intent;
import android.view.View;

import com.telteno.mobile.analytics.AnalyticsEvent;
import com.telteno.mobile.analytics.AnalyticsWrapper;
import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.SyncDialog;
import com.telteno.mobile.sync.iap.IapActivity;
import com.telteno.mobile.sync.util.SyncSettings;

final class QuotaBuyMoreClickListener implements View.OnClickListener {
	final QuotaStatusDialogFragment fragment;
    QuotaBuyMoreClickListener(final QuotaStatusDialogFragment f) {
    	fragment = f;
    }
	@Override
	public final void onClick(final View view) {
		// Blocks a second purchase flow while one is still pending.
		if (!SyncSettings.isPurchasePending()) {
			AnalyticsWrapper.trackEvent(AnalyticsEvent.ACCOUNT_BUY_MORE);
            fragment.startActivity(new Intent(fragment.getActivity(), IapActivity.class));
            fragment.getDialog().dismiss();
        } else {
        	final String msgTitle = fragment.getResources().getString(R.string.PURCHASE_PROCESSING_TITLE_ANDROID);
            final String msgText = fragment.getResources().getString(R.string.PURCHASE_PROCESSING_DESCRIPTION);
            // The current time in milliseconds becomes the dialog tag, so each notice gets its own
            // tag.
            String aTag = String.valueOf(System.currentTimeMillis());
            SyncDialog.showOptionalTitleDialog(fragment.getActivity(),
            		aTag,
                    msgTitle,
                    msgText, null);
            // Closed after the notice is shown, so only the notice remains.
            fragment.getDialog().dismiss();
        }
	}
}
