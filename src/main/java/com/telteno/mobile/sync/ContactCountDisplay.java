/*
 * Receives the contact count from the backup layer, logs it, and shows it in the activity's
 * contact text view. It uses a singular label when the count is exactly one and a formatted count
 * label otherwise.
 */
package com.telteno.mobile.sync;

import com.telteno.mobile.sync.backup.contacts.ContactCountCallback;
import com.telteno.mobile.sync.util.Logger;

final class ContactCountDisplay implements ContactCountCallback {
   final AutoBackupSettingsActivity activity;
   ContactCountDisplay(AutoBackupSettingsActivity outer) {
      this.activity = outer;
   }

   @Override
   public final void onCountFetched(int count){
      Logger.info(AutoBackupSettingsActivity.TAG, "contacts: " + count);
      String text;
      if (count == 1) {
         text = activity.getString(R.string.ONE_CONTACT_LABEL);
      } else {
         text = String.format(activity.getString(R.string.NUMBER_OF_CONTACTS_LABEL, count));
      }
      activity.contactText.setText(text);

   }
}
