/*
 * On a dialog button click, saves the checkbox state to SyncSettings under the configured key,
 * dismisses the dialog and forwards the clicked button id to the optional receiver.
 */
package com.telteno.mobile.sync;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.widget.CheckBox;

import com.telteno.mobile.sync.util.SyncSettings;

final class CheckboxClickListener implements DialogInterface.OnClickListener
{
   final String answerKey;
   final CheckBox checkBox;
   final ResultReceiver receiver;

   CheckboxClickListener(String answerKey_, CheckBox checkBox_, ResultReceiver receiver_)
   {
      answerKey = answerKey_;
      checkBox = checkBox_;
      receiver = receiver_;
   }

   public final void onClick(DialogInterface dialog, int id) {
      // Store the checkbox state under the given key
      SyncSettings.setBoolean(answerKey, checkBox.isChecked());
      dialog.dismiss();
      if(receiver != null) {
         Bundle answer = new Bundle();
         // The answer string is always empty, so the checkbox choice lives only in SyncSettings
         // and the result code tells which button was pressed.
         answer.putString("SyncDialogFragment.Query.Answer", "");
         receiver.send(id, answer);
      }
   }
}
