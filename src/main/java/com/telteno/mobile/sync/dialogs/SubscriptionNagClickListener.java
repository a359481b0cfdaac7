/*
 * Handles both buttons of the subscription nag dialog. The positive button opens IapActivity only
 * when purchases are enabled. Any button then closes the dialog and notifies the static dismiss
 * listener, if one is set.
 */
package com.telteno.mobile.sync.dialogs;

import android.content.DialogInterface;
import android.content.Intent;

import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.iap.IapActivity;

final class SubscriptionNagClickListener implements DialogInterface.OnClickListener {
	
	final SubscriptionNagDialogFragment fragment;
	
	SubscriptionNagClickListener(final SubscriptionNagDialogFragment f) {
		fragment = f;
	}
	
    @Override
    public final void onClick(final DialogInterface dialog,final int which) {
    	// When purchases are disabled, the positive button just closes the dialog, like the
    	// negative one.
    	if ((DialogInterface.BUTTON_POSITIVE == which) && SyncApplication.isPurchaseEnabled()) {
			fragment.startActivity(new Intent(fragment.getActivity(), IapActivity.class));
        } 
        fragment.getDialog().dismiss();
        // The listener runs after the dismiss, and only when one has been set.
        if (null != SubscriptionNagDialogFragment.dismissListener) {
        	SubscriptionNagDialogFragment.dismissListener.onDismissed();
        }
        
    }
}
