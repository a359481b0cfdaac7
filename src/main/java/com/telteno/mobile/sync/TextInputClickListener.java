/*
 * Dismisses the dialog on click and, if a receiver is set, sends the clicked button id with the
 * text field's contents under the answer key.
 */
package com.telteno.mobile.sync;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.widget.EditText;

final class TextInputClickListener implements DialogInterface.OnClickListener
{
   final ResultReceiver receiver;
   final EditText textInput;

   TextInputClickListener(ResultReceiver receiver_, EditText textInput_)
   {
      receiver = receiver_;
      textInput = textInput_;
   }

   public final void onClick(DialogInterface dialog, int id) {
      dialog.dismiss();
      if(receiver != null) {
         Bundle answer = new Bundle();
         // The text is read at click time, so an empty field yields an empty string.
         answer.putString("SyncDialogFragment.Query.Answer", textInput.getText().toString());
         receiver.send(id, answer);
      }
   }
}
