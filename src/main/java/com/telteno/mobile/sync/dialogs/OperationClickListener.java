/*
 * Reports the operation bound to the clicked view to the static listener of
 * OperationSelectionDialogFragment and closes the dialog.
 */
package com.telteno.mobile.sync.dialogs;

import android.app.Dialog;
import android.view.View;

final class OperationClickListener implements View.OnClickListener {

	final OperationSelectionDialogFragment fragment;

	OperationClickListener(final OperationSelectionDialogFragment f) {
		fragment = f;
	}

	@Override
	public void onClick(View view) {
		// The id is unboxed from viewOperations, keyed by the clicked view.
		final int operation = (Integer) fragment.viewOperations.get(view);
		final Dialog dialog = fragment.getDialog();
		// With no dialog or no listener, the click does nothing at all.
		if (null != dialog && null != OperationSelectionDialogFragment.listener) {
			// The dialog closes before the listener runs.
			dialog.dismiss();
			OperationSelectionDialogFragment.listener.onOperationSelected(operation, fragment.getActivity());
		}
	}

}
