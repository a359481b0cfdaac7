/*
 * Reacts to a dialog being cancelled by calling cancel on it and, if a receiver exists, sending
 * RESULT_CANCELED with a Bundle whose cancelled flag is true.
 */
package com.telteno.mobile.sync;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.ResultReceiver;

final class CancelListener implements DialogInterface.OnCancelListener
{
   final ResultReceiver receiver;

   CancelListener(ResultReceiver receiver_)
   {
      receiver = receiver_;
   }

   public final void onCancel(DialogInterface dialog) {
      dialog.cancel();
      // User cancelled the dialog
      if(receiver != null) {
         // The receiver is optional; with null the dialog still closes but no result is delivered.
         Bundle answer = new Bundle();
         answer.putBoolean("SyncDialogFragment.Query.Cancelled", true);
         receiver.send(Activity.RESULT_CANCELED, answer);
      }
   }
}
