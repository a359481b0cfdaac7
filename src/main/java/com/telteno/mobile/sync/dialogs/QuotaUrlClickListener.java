/*
 * Opens the stored URL with an ACTION_VIEW intent. When no app can handle it, it logs the failure
 * and shows a no-suitable-picker message. The quota dialog is dismissed in both cases.
 */
package com.telteno.mobile.sync.dialogs;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.SyncDialog;
import com.telteno.mobile.sync.util.Logger;

final class QuotaUrlClickListener implements View.OnClickListener {
	final QuotaStatusDialogFragment fragment;
	final String url;
    QuotaUrlClickListener(final QuotaStatusDialogFragment f,final String _url) {
    	fragment = f;
    	url = _url;
    }
	@Override
	public final void onClick(final View view) {
		// Uri.parse does not validate the string, so a bad URL only surfaces when no activity
		// matches it.
		final Intent browserIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
        try {
        	fragment.startActivity(browserIntent);
        } catch (final ActivityNotFoundException anf) {
            // Incase there aren't apps to handle the intent, show suitable indication to the user
            Logger.error("QuotaStatusDialogFragment", "", anf);
            // Shown with an empty title and only the error message.
            SyncDialog.showDialog(fragment.getActivity(), "", fragment.getActivity().getString(R.string.ERROR_NO_SUITABLE_PICKER));
        }
        // Reached both after a successful start and after the caught failure.
        fragment.getDialog().dismiss();
	}
}
