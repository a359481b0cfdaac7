/*
 * Turns the contact count from the backup code into the wizard's contacts label. Exactly one
 * contact gets the singular string, and any other count gets the plural string with the count
 * formatted in.
 */
package com.telteno.mobile.sync;

import com.telteno.mobile.sync.backup.contacts.ContactCountCallback;
import com.telteno.mobile.sync.util.Logger;

final class ContactCountListener implements ContactCountCallback {
	final AutoBackupWizardActivity activity;
    
    ContactCountListener(AutoBackupWizardActivity activity) {
        this.activity = activity;
    }
    
	@Override
	public final void onCountFetched(int count) {
		String contactCount;

			Logger.debug("AutoBackupWizardActivity", "contacts: " + count);
			if (count == 1) {
				contactCount = activity.getString(R.string.ONE_CONTACT_LABEL);
			} else {
				// Zero also takes this branch, so no contacts shows the plural label.
				contactCount = String.format(activity.getString(R.string.NUMBER_OF_CONTACTS_LABEL, count));
			}
			activity.contactsText.setText(contactCount);
	}

}
