/*
 * Called after a button closes the subscription nag dialog.
 */
package com.telteno.mobile.sync.dialogs;

public interface NagDismissListener {
	public void onDismissed();
}
