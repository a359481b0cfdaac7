/*
 * Writes the fetched SMS message count into the wizard's message label. Exactly one message gets
 * the singular string, and any other value, zero included, gets the plural string with the count
 * formatted in.
 */
package com.telteno.mobile.sync;

import com.telteno.mobile.sync.backup.sms.MessageCountCallback;
import com.telteno.mobile.sync.util.Logger;

final class MessageCountListener implements MessageCountCallback {
     final AutoBackupWizardActivity activity;
    
    MessageCountListener(AutoBackupWizardActivity activity) {
        this.activity = activity;
    }
    
	@Override
	public final void onCountReady(int count) {
		String messageCount;

		Logger.debug("AutoBackupWizardActivity", "messages: " + count);

		if (count == 1) {
			messageCount = activity.getString(R.string.ONE_MESSAGE_LABEL);
		} else {
			messageCount = String.format(activity.getString(R.string.NUMBER_OF_MESSAGES_LABEL, count));
		}
		activity.smsText.setText(messageCount);		
	}

}
