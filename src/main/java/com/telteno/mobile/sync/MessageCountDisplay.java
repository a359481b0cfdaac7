/*
 * Receives the SMS message count, logs it, and shows it in the activity's SMS text view. It uses a
 * singular label when the count is exactly one and a formatted count label for any other value,
 * including zero.
 */
package com.telteno.mobile.sync;

import com.telteno.mobile.sync.backup.sms.MessageCountCallback;
import com.telteno.mobile.sync.util.Logger;

final class MessageCountDisplay implements MessageCountCallback {
   final AutoBackupSettingsActivity activity;

   MessageCountDisplay(AutoBackupSettingsActivity outer) {
      this.activity = outer;
   }

   @Override
   public final void onCountReady(int count) {
      Logger.info(AutoBackupSettingsActivity.TAG, "messages: " + count);
      String text;
      if (count == 1) {
         text = activity.getString(R.string.ONE_MESSAGE_LABEL);
      } else {
         text = String.format(activity.getString(R.string.NUMBER_OF_MESSAGES_LABEL, count));
      }
      activity.smsText.setText(text);
   }
}
