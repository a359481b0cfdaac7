/*
 * Handles taps in the operator menu dialog by list position. It closes the dialog first. Position
 * 0 reloads the page in the hosting OperatorActivity, position 1 opens AboutActivity, and any
 * other position does nothing more.
 */
package com.telteno.mobile.sync.dialogs;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.telteno.mobile.sync.AboutActivity;
import com.telteno.mobile.sync.OperatorActivity;
import com.telteno.mobile.sync.util.Logger;

final class OperatorMenuClickListener implements AdapterView.OnItemClickListener {
	
	final OperatorActivityMenuDialog dialog;
	
	OperatorMenuClickListener(OperatorActivityMenuDialog d) {
		dialog = d;
	}
	
    @Override
    public final void onItemClick(final AdapterView<?> parent, final View view, final int position,
            final long id) {
        
    	// Dismissed before branching, so the dialog closes for every position.
    	dialog.dismiss();
        
        // The positions are hard-coded, so reordering the menu entries changes what each tap does.
        switch (position) {
            case 0:
                Logger.debug("OperatorActivityMenuDialog", "User selected refresh.");
                // The host activity must be an OperatorActivity, or this cast throws.
                final OperatorActivity operator = (OperatorActivity)dialog.getActivity();
                operator.reloadPage();
                break;
            case 1:
                Logger.debug("OperatorActivityMenuDialog", "User selected about.");
                final Intent aboutIntent = new Intent(dialog.getActivity(), AboutActivity.class);
                // Started from the dialog fragment, using its activity as the intent context.
                dialog.startActivity(aboutIntent);
                break;
            default:
            	break;
        }
    }
}
