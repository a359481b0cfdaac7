/*
 * Handles the answer from the log dialog: logging is switched off and the log button updated first
 * in both cases, then the activity's accepted or declined handler runs depending on the choice.
 */
package com.telteno.mobile.sync;

import com.telteno.mobile.sync.util.Logger;

final class SettingsDialogListener implements com.telteno.mobile.sync.dialogs.BooleanListener
{
   final AboutLogClickListener owner;

   SettingsDialogListener(AboutLogClickListener owner_)
   {
      owner = owner_;
   }

   @Override
   public final void onChanged(boolean status) {
      // disable logging
      Logger.setEnabled(false);
      owner.activity.logButton.setSelected(Logger.isEnabled());
      if(status) {
         owner.activity.onLogDialogAccepted();
      } else {
         owner.activity.onLogDialogDeclined();
      }
   }
}
