/*
 * Dismisses the dialog on any button click and passes the clicked button id as the result code,
 * with no data Bundle, to an optional receiver.
 */
package com.telteno.mobile.sync;

import android.content.DialogInterface;
import android.os.ResultReceiver;

final class DismissClickListener implements DialogInterface.OnClickListener
{
   final ResultReceiver receiver;

   DismissClickListener(ResultReceiver receiver_)
   {
      receiver = receiver_;
   }

   public final void onClick(DialogInterface dialog, int id) {
      dialog.dismiss();

      // Clicked button is sent to the receiver
      if(receiver != null) {
         receiver.send(id, null);
      }
   }
}
