/*
 * When the callback reports true, enables and initialises the Logger with the owner's activity and
 * updates the log button's selected state; false does nothing.
 */
package com.telteno.mobile.sync;

import com.telteno.mobile.sync.util.Logger;

final class SettingToggleListener implements com.telteno.mobile.sync.dialogs.BooleanListener
{
   final AboutLogClickListener owner;

   SettingToggleListener(AboutLogClickListener owner_)
   {
      owner = owner_;
   }

   @Override
   public final void onChanged(boolean status) {
      if(status) {
         Logger.setEnabled(true);
         Logger.init(owner.activity);
         owner.activity.logButton.setSelected(Logger.isEnabled());
      }
   }
}
