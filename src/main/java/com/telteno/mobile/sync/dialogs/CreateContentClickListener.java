/*
 * Handles the positive button of the create dialog once CreateContentShowListener attaches it. It
 * reads the typed name and checks it with CreateFsioContentDialogFragment.validateName. Only a
 * valid name hides the keyboard, closes the dialog and is passed to the static result callback.
 */
package com.telteno.mobile.sync.dialogs;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.telteno.mobile.sync.SyncApplication;

import junit.framework.Assert;

final class CreateContentClickListener implements android.view.View.OnClickListener {
	
	final CreateContentShowListener sl;

	CreateContentClickListener(final CreateContentShowListener _sl) {
		 super();
		sl = _sl;
	}

	@Override
	public void onClick(final View v) {
		// Fails with a JUnit assertion error before any input is read if no static callback has
		// been set.
		Assert.assertNotNull(CreateFsioContentDialogFragment.callback);
        final String name = sl.fragment.nameEditText.getText().toString();
        // If validateName returns false, the dialog stays open so the name can be edited.
        if (CreateFsioContentDialogFragment.validateName(sl.fragment, name)) {
            final InputMethodManager mgr = (InputMethodManager) SyncApplication
                    .getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);

            // Hides the keyboard through the window token of the focused view, so it is gone
            // before the dialog closes.
            mgr.hideSoftInputFromWindow(sl.dialog.getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
            // The dialog is closed before onResult runs, so the callback sees a closed dialog.
            sl.dialog.dismiss();
            CreateFsioContentDialogFragment.callback.onResult(name);
        }
		
	}
	
}
